/*
 * Overrides the reader SDK's config endpoint. For a non-null page collection, it reads the
 * configPublication URL template from string resources and replaces {PUBGUID} with the
 * collection's publication id. For a null collection, it defers to the base class.
 */
package com.sollario.feedapp;

import android.net.Uri;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;
import com.sollario.reader_sdk.component.object.content.PageCollection;

class FlutterEndpointManager extends PSEndpointManager {

    @Override
    public Uri getConfigEndpoint(PageCollection pageCollection) {
        if (pageCollection != null) {
            String configPublication = ReaderManager.getInstance().getApplicationContext().getString(R.string.urls_endPoints_configPublication);
            return Uri.parse(configPublication.replace("{PUBGUID}", pageCollection.getPublicationId()));
        } else {
            return super.getConfigEndpoint(pageCollection);
        }
    }
}
