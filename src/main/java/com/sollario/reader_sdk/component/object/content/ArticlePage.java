package com.sollario.reader_sdk.component.object.content;

/**
 * An article of an edition addressed by the article endpoint. Stored like any popup page.
 */
public class ArticlePage extends PopupPage {
}
