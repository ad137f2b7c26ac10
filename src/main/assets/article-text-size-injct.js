(function () {
    var STEP = 2, MIN = 12, MAX = 60, DEFAULT = 26;
    var current = DEFAULT;

    function toPx(size) {
        var n = parseInt(size, 10);
        return isNaN(n) ? DEFAULT : Math.max(MIN, Math.min(MAX, n));
    }

    // Applies a size like "28px" to the article text; returns the size applied.
    window.setFontSizeTo = function (size) {
        current = toPx(size);
        var style = document.getElementById('ps-article-text-size');
        if (!style) {
            style = document.createElement('style');
            style.id = 'ps-article-text-size';
            (document.head || document.body).appendChild(style);
        }
        style.innerHTML = 'body { font-size: ' + current + 'px !important; } ' +
            'p, li, blockquote, td { font-size: 1em !important; }';
        return current + 'px';
    };

    // For the article's own text size controls: apply here, then let the app store the size
    // and tell the other open articles.
    window.increaseTextSize = function () {
        var size = setFontSizeTo((current + STEP) + 'px');
        if (window.Android && Android.increaseTextSize) {
            Android.increaseTextSize(size);
        }
    };

    window.decreaseTextSize = function () {
        var size = setFontSizeTo((current - STEP) + 'px');
        if (window.Android && Android.decreaseTextSize) {
            Android.decreaseTextSize(size);
        }
    };

    setFontSizeTo('[[FONTSIZE]]');
})();
