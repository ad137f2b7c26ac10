/*
 * Loads a popup page group, rewrites its HTML body and shows it in a child PopupWebViewFragment
 * placed in the page's web view container. The body is changed twice before display: the inline
 * read() handler becomes a URL navigation, and a text-size script is injected before the closing
 * tags. Share, print and text-to-speech requests from the web view come back through
 * ArticleInteractionListener. Speech and text-size changes travel as Actions through the reader
 * manager's action manager, and handleAction receives them in every popup page. The text size is
 * stored in shared preferences. Printing renders the body in a separate off-screen WebView.
 */
package com.sollario.reader_sdk.fragment.page.popup;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.PageCollection;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.PopupContentObject;
import com.sollario.reader_sdk.component.object.content.PopupPage;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.component.viewholders.ErrorCardVH;
import com.sollario.reader_sdk.component.viewholders.PopupErrorCardVH;
import com.sollario.reader_sdk.fragment.page.PageFragment;
import com.sollario.utilities.FileManipUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Abstract base that supplies content loading, sharing, printing, speech and text sizing for popup
 * page fragments.
 */
public abstract class PopupPageFragment extends PageFragment {

    private final static String TAG = "PS_" + PopupPageFragment.class.getSimpleName();

    /**
     * Created anew on every loadWebView call and null until content is first delivered, so every
     * user checks it for null first.
     */
    protected PopupWebViewFragment mWebViewFragment;
    /**
     * Looked up in setupViews and made visible only after the web content reports loaded or
     * failed.
     */
    protected ViewGroup mWebViewContainer;

    /**
     * Set once this page has asked for speech; onPause sends a stop action only when it is true,
     * and no shown code resets it.
     */
    private boolean mHasTTS = false;
    /**
     * Reset at the start of each print and read later inside the print web view's onPageFinished
     * callback.
     */
    private String cssString, jsString;
    /**
     * Holds the off-screen print WebView from load until its print job is created, so that view
     * stays referenced while the page loads; it is cleared after the job starts.
     */
    private WebView mTempWebView;


    @Override
    public int getLayout(){ return R.layout.pspopup_page_fragment; }

    @Override
    public String getContentEndpoint(BaseContent content) {
        // The endpoint is the content's own URL, used unchanged.
        return content.getUrl();
    }

    @Override
    public void loadContent() {
        // Exceptions thrown while starting the load take the same failure path as failures
        // reported later through the listener.
        try {
            //LOAD CONTENT
            loadContent(new IContentManager.IContentListener<PageGroup>() {
                @Override
                public void deliverContent(PageGroup content) {
                    //MAP CONTENT TO WEB VIEW
                    loadWebView(content);
                }

                @Override
                public void failed(ContentException ex) {
                    //SHOW ERROR VIEW HERE
                    onPageLoadFailed(ex);
                }
            });
        }catch(Exception ex){
            onPageLoadFailed(ex);
        }
    }

    private void onTextToSpeechStatusChanged(final boolean isSpeaking){
        try {
            // These checks run before posting, but the web view is fetched again inside the
            // runnable because the fragment's view may be gone or replaced by the time it runs.
            if (usable() && mWebViewFragment != null && mWebViewFragment.getWebView() != null) {
                WebView webView = mWebViewFragment.getWebView();
                webView.post(() -> {
                    try {
                        WebView webView1 = mWebViewFragment.getWebView();
                        if(webView1 != null) {
                            // Builds a self-invoking script that swaps the src of the element with
                            // id btnSpeakAloud between a pause icon while speaking and a speech
                            // icon otherwise.
                            String js = "(function() { ";
                            if(isSpeaking){
                                js += "document.getElementById(\"btnSpeakAloud\").src = \"https://cdn.example/managedservice/assets/icon_pause.png\";";
                            }else{
                                js += "document.getElementById(\"btnSpeakAloud\").src = \"https://cdn.example/managedservice/assets/icon_speech.png\";";
                            }
                            js += " })();";
                            // No result callback is passed, because the script's return value is
                            // not needed.
                            webView1.evaluateJavascript(js, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    protected String injectTextSizeCallbacks(String html){
        try {
            // The script goes in only when the body ends exactly with the closing body and html
            // tags; any other body is returned unchanged.
            if (!TextUtils.isEmpty(html) && usable() && html.endsWith("</body></html>")) {
                String js = FileManipUtils.loadAssetTextAsString(getContext(), "article-text-size-injct.js");
                // The placeholder is filled with the stored size, for example "26px" when none has
                // been saved.
                js = js.replace("[[FONTSIZE]]", getArticleTextSizePreference());
                // The closing tags "</body></html>" are 14 characters long, so for a 100-character
                // body the insert point is 86 and the script lands just before "</body>".
                int index = html.length() - 14;
                StringBuilder sb = new StringBuilder(html);
                sb.insert(index, "<script>" + js + "</script>");
                html = sb.toString();
            }
        }catch(Exception ex){
            // If the asset cannot be read or any step fails, the original html is returned.
            ex.printStackTrace();
        }
        return html;
    }

    @Override
    public void onPageContentLoaded(IContent content){
        super.onPageContentLoaded(content);
        // Posted to the UI thread because this can be called from load callbacks; it depends on
        // setupViews having set the container first.
        PSThreadManager.getInstance().submitOnUiThread(() -> {
            mWebViewContainer.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void setupViews(View rootView) {
        super.setupViews(rootView);
        mWebViewContainer = rootView.findViewById(R.id.webViewContainer);
    }

    protected void loadWebView(final PageGroup content){
        try {
            if (usable()) {
                // The page must be a PopupPage whose content is a PopupContentObject; either
                // mismatch is reported as INVALID_ARTICLES.
                final BaseReaderPage page = content.getPage();
                if (page instanceof PopupPage) {
                    SimpleContent articleContent = ((PopupPage) page).getPageContent();
                    if (articleContent instanceof PopupContentObject) {
                        final PopupContentObject popupContent = (PopupContentObject) articleContent;
                        String html = popupContent.getBody();
                        // The inline read() handler becomes a navigation to a custom-scheme URL,
                        // so a tap on the read button turns into a URL load instead of a script
                        // call. A null body throws here and is reported through onPageLoadFailed.
                        if(html.contains("onclick=\"read()\"")) {
                            popupContent.setBody(popupContent.getBody().replace("onclick=\"read()\"", "onclick=\"window.location = 'infinity://TEXTTOSPEECH'\""));
                        }
                        // The rewritten body is stored back on the content object, so later speech
                        // and printing also work from this version; removeScripts later strips the
                        // injected script before speaking.
                        popupContent.setBody(injectTextSizeCallbacks(popupContent.getBody()));
                        // A new web view fragment replaces any earlier one in the container each
                        // time content is delivered.
                        mWebViewFragment = new PopupWebViewFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString(PopupWebViewFragment.ARGS_URL, content.getUrl());
                        bundle.putString(PopupWebViewFragment.ARGS_HTML_CONTENT, popupContent.getBody());
                        // Redirect prompts are turned off for popup content.
                        bundle.putBoolean(PopupWebViewFragment.ARGS_DISABLE_REDIRECT_PROMPT, true);
                        mWebViewFragment.setArguments(bundle);
                        mWebViewFragment.setWebViewLoadListener(new LoadingCallback() {
                            @Override
                            public void loaded(boolean isAutoLayout) {
                                // Exposes TextSizeChangeInterface to the page's scripts as the
                                // global object named Android once the web view reports it is
                                // loaded.
                                mWebViewFragment.getWebView().addJavascriptInterface(new TextSizeChangeInterface(), "Android");
                            }

                            @Override
                            public void failed(ContentException ex) {
                                hideProgressBar();
                            }
                        });
                        mWebViewFragment.setWebViewContentLoadListener(new LoadingCallback() {
                            // Both success and failure reveal the page and hide the progress bar,
                            // so a web content error still shows the container and not the error
                            // card.
                            @Override
                            public void loaded(boolean isAutoLayout) {
                                //SHOW VIEW HERE
                                hideProgressBar();
                                onPageContentLoaded(content);
                            }

                            @Override
                            public void failed(ContentException ex) {
                                hideProgressBar();
                                onPageContentLoaded(content);
                            }
                        });
                        mWebViewFragment.setArticleInteractionListener(new ArticleInteractionListener() {

                            @Override
                            public void share() {
                                // popupContent is captured from loadWebView, so the shared
                                // headline and link are those of the content shown.
                                if (usable() && popupContent != null) {
                                    mReaderManager.getSharingManager().share(getActivity(), popupContent.getHeadline(),
                                            popupContent.getHeadline(), popupContent.getShareLink());
                                }
                            }

                            @Override
                            public void print() {
                                printPage(popupContent);
                            }

                            @Override
                            public void textToSpeech() {
                                handleTextToSpeech(popupContent);
                            }
                        });
                        // The child fragment manager ties the web view fragment's lifecycle to
                        // this page; commit runs the replacement asynchronously.
                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        transaction.replace(R.id.webViewContainer, mWebViewFragment);
                        transaction.commit();
                    } else {
                        onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_ARTICLES, TAG));
                    }
                }else{
                    onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_ARTICLES, TAG));
                }
            }
        }catch(Exception ex){
            onPageLoadFailed(ex);
        }
    }

    @Override
    public boolean handleAction(Action action) {
        if(action != null) {
            try {
                Action.ActionName name = action.getName();
                HashMap<Action.ActionParam, Object> params = action.getParams();
                // Only TTS_ICONCHANGE and TEXT_SIZE_CHANGED are handled here and both return true
                // even when nothing applies. Any other name, or an exception, falls through to the
                // superclass.
                switch (name){
                    case TTS_ICONCHANGE:
                        //Identify if it's this content that has changed the icon
                        if(params != null){
                            Object obj = params.get(Action.ActionParam.POPUP_ID);
                            if(obj instanceof String) {
                                String id = (String)obj;
                                // Only the page whose content id matches POPUP_ID updates its
                                // icon, because handleTextToSpeech put that id on the speak
                                // action.
                                if (mContent != null && mContent.getId().equals(id)) {
                                    obj = params.get(Action.ActionParam.TTS_BOOLEAN);
                                    // Unboxing a missing or non-Boolean TTS_BOOLEAN throws, and
                                    // the catch sends the action on to super.handleAction.
                                    boolean isSpeaking = (boolean)obj;
                                    onTextToSpeechStatusChanged(isSpeaking);
                                }
                            }
                        }
                        return true;
                    case TEXT_SIZE_CHANGED:
                        /**
                         * Text size changed
                         */
                        if(params != null){
                            Object guid = params.get(Action.ActionParam.PAGE_GUID);
                            // The page whose id equals PAGE_GUID, the one that sent the change, is
                            // skipped; every other popup page re-applies the size.
                            if(guid instanceof String && !((String)guid).equals(mContent.getId()) &&
                                    mWebViewFragment != null && mWebViewFragment.getWebView() != null){
                                mWebViewFragment.getWebView().post(() -> {
                                    WebView webView = mWebViewFragment.getWebView();
                                    if(webView != null) {
                                        // Calls the page's setFontSizeTo with the stored
                                        // preference, which updateTextSize saves before it
                                        // notifies.
                                        webView.evaluateJavascript("setFontSizeTo(\"" + getArticleTextSizePreference() + "\")", null);
                                    }
                                });
                            }
                        }
                        Log.d(TAG, "Action: " + name);
                        return true;
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return super.handleAction(action);
    }

    @Override
    public void loadPageContent(File file) {
        //UNUSED
    }

    @Override
    public String getUniqueId() {
        // Pages are identified by their edition guid; without content the id is null.
        if(mContent != null){
            return mContent.getPage().getEditionGuid();
        }
        return null;
    }

    private void doWebViewPrint(String data) {
        try{

            if (usable()) {
                cssString = "";
                jsString = "";
                // Bodies containing "Puzzles -" get print CSS that scales images to 95 percent
                // and, for print media, hides text containers and fills the page with the image
                // containers.
                if (data.contains("Puzzles -")) {
                    cssString = "img { max-height: 95% !important; max-width: 95% !important; display: block; margin: 0px auto; } @media print { .textContainer { display: none !important; } .innerContainer, .imageContainer,.contentImages, .contentImage, html, body { height: 100%; width: 100%; overflow: hidden; position: relative;}}";
                    jsString = "var style = document.createElement('style'); style.innerHTML = '{CSSSTRING}}'; document.head.appendChild(style);";
                    // The CSS is placed inside the text of a style element that the script appends
                    // to the document head.
                    jsString = jsString.replace("{CSSSTRING}", cssString);
                }
                // The print view is created with the activity context and never attached to a
                // layout; it exists only to lay out the HTML for printing.
                final WebView webView = new WebView(getActivity());
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // When print CSS exists, the style is injected first and the job is
                        // created in the script's callback, so the style is in the document before
                        // the adapter captures it.
                        if(!TextUtils.isEmpty(cssString) && !TextUtils.isEmpty(jsString)) {
                            view.evaluateJavascript(jsString, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    try {
                                        if (usable()) {
                                            createWebPrintJob(view);
                                            // The reference is dropped only after the job is
                                            // created, and only if the fragment is still usable.
                                            mTempWebView = null;
                                        }
                                    }catch(Exception ex){ex.printStackTrace(); }
                                }
                            });
                        }else{
                            createWebPrintJob(view);
                            mTempWebView = null;
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        // Returning false lets the print web view load every navigation itself.
                        return false;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return false;
                    }
                });

                // Load the HTML document to be printed
                WebSettings webSettings = webView.getSettings();
                webSettings.setDefaultTextEncodingName("utf-8");
                webSettings.setJavaScriptEnabled(true);
                webView.loadDataWithBaseURL(null, data, "text/html; charset=utf-8", "utf-8", null);
                // Keeps the off-screen view referenced until onPageFinished creates the print job.
                mTempWebView = webView;

            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void createWebPrintJob(WebView webView) {
        try{
            if (usable()) {
                // Get a PrintManager instance
                PrintManager printManager = (PrintManager) getActivity()
                        .getSystemService(Context.PRINT_SERVICE);

                // The job is named after the app name with " Document" appended.
                String jobName = getString(R.string.app_name) + " Document";

                // Get a print adapter instance
                PrintDocumentAdapter printAdapter = Build.VERSION.SDK_INT < 21 ? webView.createPrintDocumentAdapter() : webView.createPrintDocumentAdapter(jobName);

                // Create a print job with name and adapter instance
                printManager.print(jobName, printAdapter,
                        new PrintAttributes.Builder().build());
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    protected void handleTextToSpeech(PopupContentObject content){
        try{
            if(usable() && content != null && !TextUtils.isEmpty(content.getBody())){
                String html = content.getBody();
                // Keeps only the body's inner content. For "<html><body
                // class=x>Hi<script>s</script></body></html>" the steps give
                // "Hi<script>s</script>". A body with no "<body" or "</body>" makes substring
                // throw, and the catch means nothing is spoken.
                String textToSpeakHTML = html.substring(html.indexOf("<body")).replace("\n","");
                textToSpeakHTML = textToSpeakHTML.substring(textToSpeakHTML.indexOf(">")+1);
                textToSpeakHTML = textToSpeakHTML.substring(0, textToSpeakHTML.indexOf("</body>"));
                textToSpeakHTML = removeScripts(textToSpeakHTML);
                textToSpeakHTML = removeImages(textToSpeakHTML);
                // Html.fromHtml turns the markup into styled text, and copying its chars into a
                // String keeps the text and drops the styling spans.
                Spanned spanned = Html.fromHtml(textToSpeakHTML);
                char[] chars = new char[spanned.length()];
                TextUtils.getChars(spanned, 0, spanned.length(), chars, 0);
                String textToSpeech = new String(chars);

                // Final cleanup: leftover tags become spaces, two entities are decoded, stray
                // angle brackets are removed, runs of two or more whitespace characters are
                // deleted entirely, and any newline left becomes a period.
                textToSpeech = textToSpeech.replaceAll("<[^>]*>"," ").replace("&nbsp;", " ").replace("&amp;", "&").replace("<","").replace(">","").replaceAll("\\s\\s+", "").replace("\n", ".");

                mHasTTS = true;
                Action action = new Action();
                action.setName(Action.ActionName.TTS_SPEAK);
                action.addParam(Action.ActionParam.TTS_SPEECH, textToSpeech);
                // The popup id lets the TTS_ICONCHANGE case in handleAction find the page that
                // asked for speech.
                action.addParam(Action.ActionParam.POPUP_ID, mContent.getId());
                mReaderManager.getActionManager().notify(action);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Removes one script element per pass, from "<script" through the next "</script>", until none
     * are left; if any step throws, the unchanged input is returned.
     */
    private String removeScripts(String html){
        final String original = html;
        try{
            int len = html.length();
            int index = html.indexOf("<script");
            int endIndex = -1;
            while(index != -1) {
                String scriptString = html.substring(index);
                int offSetIndex = scriptString.indexOf("</script>");
                String scriptClosingTag = scriptString.substring(offSetIndex);
                int offSet = scriptClosingTag.indexOf(">");
                if (offSet != -1) {
                    // For "a<script>x</script>b", index is 1, offSetIndex 9 and offSet 8, so
                    // endIndex is 1+9+8+1=19 and the result is "ab".
                    endIndex = index + offSetIndex + offSet + 1;
                    if(endIndex <= len) {
                        html = html.substring(0, index) + html.substring(endIndex);
                    }else{
                        html = html.substring(0, index);
                    }
                }
                index = html.indexOf("<script");
            }
        }catch(Exception ex){
            ex.printStackTrace();
            return original;
        }
        return html;
    }

    /**
     * Removes each "<img" tag up to its first ">"; if any step throws, the unchanged input is
     * returned.
     */
    private String removeImages(String html){
        final String original = html;
        try{
            int len = html.length();
            int index = html.indexOf("<img");
            int endIndex = -1;
            while(index != -1) {
                String imgString = html.substring(index);
                int offSetIndex = imgString.indexOf(">");
                if (offSetIndex != -1) {
                    // For "a<img src=x>b", index is 1 and offSetIndex is 10, so endIndex is 12 and
                    // the result is "ab".
                    endIndex = index + offSetIndex + 1;
                    if(endIndex <= len) {
                        html = html.substring(0, index) + html.substring(endIndex);
                    }else{
                        html = html.substring(0, index);
                    }
                }
                index = html.indexOf("<img");
            }
        }catch(Exception ex){
            ex.printStackTrace();
            return original;
        }
        return html;
    }

    @Override
    public String getPageType(){
        // Fixed page type string for popup pages.
        return "popup";
    }

    public void saveArticleTextSizePreference(String pref){
        try {
            if (usable()) {
                // Stored under the same file and key that getArticleTextSizePreference reads;
                // commit writes synchronously, so a read that follows sees the new value.
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("article_text_size_key", pref);
                editor.commit();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public String getArticleTextSizePreference(){
        try {
            if (usable()) {
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
                // Falls back to "26px" when nothing is stored, when the fragment is not usable, or
                // when reading fails.
                return sharedPreferences.getString("article_text_size_key", "26px");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return "26px";
    }

    public void updateTextSize(String textSize){

        // Saved before notifying, so pages that handle TEXT_SIZE_CHANGED read the new value from
        // preferences.
        saveArticleTextSizePreference(textSize);
        // Carries this page's id as PAGE_GUID so handleAction can skip the sender; notification is
        // forced.
        Action action = new Action(Action.ActionName.TEXT_SIZE_CHANGED, TAG, Action.ActionParam.PAGE_GUID, mContent.getId());
        action.setForceNotify(true);
        mReaderManager.getActionManager().notify(action);
    }

    public void adjustFontTextSize(){
        try {
            if (usable() && mWebViewFragment != null) {
                // Does nothing until a web view fragment has been created.
                mWebViewFragment.adjustFontSize();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected ErrorCardVH createErrorCardVH(ViewGroup container, View.OnClickListener retryOnClickListener, View.OnClickListener dismissOnClickListener){
        // Popup pages use the popup variant of the error card with the same retry and dismiss
        // handlers.
        return new PopupErrorCardVH(container, retryOnClickListener, dismissOnClickListener);
    }

    @Override
    public void printPage(SimpleContent<?> content) {
        try {
            if (usable() && content instanceof PopupContentObject) {
                // Only PopupContentObject content is printed, and what gets printed is its HTML
                // body.
                doWebViewPrint(((PopupContentObject)content).getBody());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public PopupContentObject getPopupContentObject(){
        try{
            // A null mContent throws here, and the catch returns null like any other mismatch.
            BaseReaderPage readerPage = mContent.getPage();
            if(usable() && readerPage instanceof PopupPage){
                SimpleContent content = ((PopupPage)readerPage).getPageContent();
                if(content instanceof PopupContentObject){
                    return (PopupContentObject)content;
                }
            }
        }catch(Exception ex){ex.printStackTrace(); }
        return null;
    }

    @Override
    public void sharePage(PageGroup pageGroup) {
        Log.e("Sam", pageGroup.getDisplayName());
        try {
            // The parent edition is fetched only so its publication name can be used as the share
            // title; a failure shows the page error view.
            mReaderManager.getContentManager().getEdition(pageGroup.getParentId(), (String) null, new IContentManager
                    .IContentListener<PageCollection>() {

                @Override
                public void deliverContent(PageCollection content) {
                    share(pageGroup, content);
                }

                @Override
                public void failed(ContentException ex) {
                    //SHOW ERROR VIEW HERE
                    onPageLoadFailed(ex);
                }
            });
        }catch(Exception ex){
            onPageLoadFailed(ex);
        }

    }

    /**
     * Shares only when native sharing is not disabled in the reader settings and the fragment is
     * usable; any failure in the steps is caught and nothing is shared.
     */
    private void share(PageGroup content, PageCollection edition){
        try{
            if(mReaderManager != null &&
                    !mReaderManager.getConfigManager().getReader().getSettings().disableNativeShare &&
                    content != null && usable()){
                BaseReaderPage page = content.getPage();
                String link = mReaderManager.getEndpointManager().getShareLink(content.getPage().getEditionGuid(), page.getPageNum()).toString();
                String title = page.getName();
                // Casting an edition that is not a ReaderEdition throws and ends the share through
                // the catch.
                ReaderEdition readerEdition = (ReaderEdition)edition;
                if(readerEdition != null) {
                    // The title is the publication name when the edition is present, otherwise the
                    // page name.
                    title = readerEdition.getPublicationName();
                }
                SimpleContent simpleContent = page.getPageContent();
                if (simpleContent != null) {
                    // Content that is not a PopupContentObject throws here, and nothing is shared.
                    final PopupContentObject articleContent = (PopupContentObject) simpleContent;
                    if(articleContent != null) {
                        final String finalShareLink = articleContent.getShareLink();
                        final String finalTitle = title;
                        final String finalDescription = articleContent.getHeadline();
                        // The cached image file is named after the page id, or "image" when the
                        // page id is null.
                        final String imageName = page.getPageId() != null ? page.getPageId() : "image";
                        if(page instanceof ReaderPage) {
                            String imageUrl = ((ReaderPage)page).getThumbnailUrl();
                            // Pages without a thumbnail URL are shared right away with no image.
                            if (imageUrl == null || TextUtils.isEmpty(imageUrl)) {
                                mReaderManager.getSharingManager().share(getActivity(), title,
                                        finalDescription,
                                        finalShareLink, (Uri) null);
                                return;
                            }
                            IContentManager.IContentListener listener = new IContentManager.IContentListener<ByteContent>() {
                                @Override
                                public void deliverContent(ByteContent content) {
                                    try {
                                        if (content != null) {
                                            byte[] image = content.getContent();
                                            Uri contentUri = null;
                                            if (image != null) {
                                                // The thumbnail bytes are decoded and written as a
                                                // quality-100 JPEG to the external cache directory,
                                                // then wrapped in a content URI using the package
                                                // name plus ".shareProvider" as authority. If
                                                // decoding or writing fails, the share goes ahead
                                                // without an image.
                                                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                                                File imageFile = new File(getActivity().getExternalCacheDir() + "/" + imageName + ".jpeg");
                                                FileOutputStream outputStream = null;
                                                if (bitmap != null) {
                                                    try {
                                                        outputStream = new FileOutputStream(String.valueOf(imageFile));
                                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                                        outputStream.close();
                                                        contentUri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext()
                                                                .getPackageName() + ".shareProvider", imageFile);
                                                    } catch (FileNotFoundException e) {
                                                        e.printStackTrace();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                            mReaderManager.getSharingManager().share(getActivity(), finalTitle,
                                                    finalDescription,
                                                    finalShareLink, contentUri);
                                        }else{
                                            mReaderManager.getSharingManager().share(getActivity(), finalTitle,
                                                    finalDescription,
                                                    finalShareLink, (Uri) null);
                                        }
                                    }catch(Exception ex){
                                        // On any error, and on a failed download, the share still
                                        // goes ahead without an image.
                                        ex.printStackTrace();
                                        mReaderManager.getSharingManager().share(getActivity(), finalTitle,
                                                finalDescription,
                                                finalShareLink, (Uri)null);
                                    }
                                }

                                @Override
                                public void failed(ContentException ex) {
                                    Log.e(TAG, "failed content");
                                    mReaderManager.getSharingManager().share(getActivity(), finalTitle,
                                            finalDescription,
                                            finalShareLink, (Uri)null);
                                }
                            };
                            // The download is asynchronous; sharing happens only in the listener
                            // callbacks.
                            mReaderManager.getImageManager().downloadImage(getContext(), imageUrl, listener);
                        }else{
                            mReaderManager.getSharingManager().share(getActivity(), title,
                                    finalDescription,
                                    finalShareLink, (Uri) null);
                        }
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }


    }

    /**
     * Bridge methods called from the page's script; both pass the page-supplied size string to
     * updateTextSize, which saves it and notifies the other pages.
     */
    public class TextSizeChangeInterface {

        @JavascriptInterface
        public void increaseTextSize(final String fontSize){
            updateTextSize(fontSize);
        }

        @JavascriptInterface
        public void decreaseTextSize(final String fontSize){
            updateTextSize(fontSize);
        }
    }


    /**
     * Implemented in loadWebView and given to PopupWebViewFragment, which calls these for its
     * share, print and speech controls.
     */
    public interface ArticleInteractionListener {

        void share();

        void print();

        void textToSpeech();
    }

    @Override
    public void onPause() {
        try{
            // Sends a stop action with TTS_BOOLEAN false and this page's popup id only if this
            // page has requested speech, before the superclass pause runs.
            if (mHasTTS) {
                Action action = new Action();
                action.setName(Action.ActionName.TTS_STOP);
                action.addParam(Action.ActionParam.TTS_BOOLEAN, false);
                action.addParam(Action.ActionParam.POPUP_ID, mContent.getId());
                mReaderManager.getActionManager().notify(action);
            }
        }catch(Exception ex){ex.printStackTrace(); }
        super.onPause();
    }

}
