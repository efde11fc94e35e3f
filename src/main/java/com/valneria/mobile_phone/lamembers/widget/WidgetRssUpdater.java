/*
 * Fills one of up to four article slots in a widget RemoteViews with a title, a media name, a
 * thumbnail and a click fill-in intent. setLayoutRssInfo is the entry point: it writes the text
 * views chosen by position, then calls setRssImage and setRssUrl in that order. The sizeType fixed
 * at construction goes into the extras of every click intent this instance builds. loadArticles is
 * separate from that path: it starts an article fetch with the stored JWT and touches no views.
 */
package com.valneria.mobile_phone.lamembers.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.activity.MainActivity;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.valneria.mobile_phone.lamembers.utils.articles.ArticlesResponse;
import com.valneria.mobile_phone.lamembers.utils.articles.MultiCategoryArticleManager;

/**
 * Fills one article row. The constructor's size type is sent as the "type" extra and used as the
 * namesBySize key.
 */
public class WidgetRssUpdater {
    private final int sizeType;

    public WidgetRssUpdater(int sizeType) {
        this.sizeType = sizeType;
    }

    /**
     * RSS画像設定
     *
     * @param widgetRssViews   RemoteViews
     * @param urlString 画像ファイルパス
     * @param position 記事番号
     */
    private void setRssImage(RemoteViews widgetRssViews, String urlString, int position) {
        Logger.logInfo("setRssImage execution");
        int resImg;

        // Positions 0 to 3 pick the four image views. Any other position falls back to the first
        // image view and overwrites slot 0's image.
        switch (position) {
            case 0:
                resImg = R.id.img;
                break;
            case 1:
                resImg = R.id.img_2;
                break;
            case 2:
                resImg = R.id.img_3;
                break;
            case 3:
                resImg = R.id.img_4;
                break;
            default:
                resImg = R.id.img;
                break;
        }

        // urlString is a local file path for decodeFile. An empty path hides the slot's image.
        if (!urlString.isEmpty()) {
            Bitmap rssImageResize = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Turning off inScaled decodes at the file's own pixel size, with no density scaling.
            options.inScaled = false;
            Bitmap rssImage = BitmapFactory.decodeFile(urlString, options);

            if (rssImage != null) {
                double rssHeight = 200;
                double rssWidth = 260;

                // One factor is used for both sides: the smaller of the two rates, so the image
                // fits a 260x200 box and keeps its aspect ratio. For a 520x300 image, widthRate is
                // 0.5 and heightRate is 0.667, so 0.5 is used and the result is 260x150. A 130x100
                // image is scaled up to 260x200.
                double heightRate = rssHeight / rssImage.getHeight();
                double widthRate = rssWidth / rssImage.getWidth();
                int imageWidth = rssImage.getWidth();
                int imageHeight = rssImage.getHeight();
                if (heightRate > widthRate) {
                    imageWidth = (int) (imageWidth * widthRate);
                    imageHeight = (int) (imageHeight * widthRate);
                } else {
                    imageWidth = (int) (imageWidth * heightRate);
                    imageHeight = (int) (imageHeight * heightRate);
                }
                rssImageResize = Bitmap.createScaledBitmap(rssImage, imageWidth, imageHeight, true);

                Logger.logInfo("Width" + rssImageResize.getWidth());
                Logger.logInfo("Height" + rssImageResize.getHeight());
            }

            // The view is made visible before the decode result is checked, and the final else
            // hides it again.
            widgetRssViews.setViewVisibility(resImg, View.VISIBLE);
            if (rssImageResize != null) {
                Logger.logInfo("RSS image resize");
                widgetRssViews.setImageViewBitmap(resImg, rssImageResize);
            } else if (rssImage != null) {
                Logger.logInfo("RSS image is not resize");
                widgetRssViews.setImageViewBitmap(resImg, rssImage);
            } else {
                // decodeFile returned null, meaning the file is missing or unreadable, so the slot
                // is hidden.
                Logger.logInfo("RSS image is reading");
                widgetRssViews.setViewVisibility(resImg, View.INVISIBLE);
            }
        } else {
            widgetRssViews.setViewVisibility(resImg, View.INVISIBLE);
        }
    }

    /**
     * RSS URL設定
     *
     * @param widgetRssViews RemoteViews
     * @param articleUrl     url
     * @param title          title
     */
    private void setRssUrl(RemoteViews widgetRssViews, String articleUrl, String title) {
        Logger.logInfo("setRssUrl execution");
        // An empty link sets no fill-in intent for this call.
        if (!articleUrl.isEmpty()) {
            Intent intent = new Intent(AtFwebSiteApplication.getInstance(), MainActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Uses the size type given to the constructor, not the row position passed to
            // setLayoutRssInfo.
            intent.putExtra("type", sizeType);
            // The widget name is looked up with the same size type as the "type" extra.
            intent.putExtra("widgetName", AppConfig.WidgetNames.namesBySize.get(sizeType));
            intent.putExtra("url", articleUrl);
            intent.putExtra("rssTitle", title);
            // The intent is always bound to R.id.layout, whatever the position, while the text and
            // image views vary by position.
            widgetRssViews.setOnClickFillInIntent(R.id.layout, intent);

        }
    }

    public void loadArticles(Context context, AppWidgetManager appWidgetManager) {
        Logger.logInfo("getWidgetDenoteInfo execute");

        // A new manager is created on each call.
        MultiCategoryArticleManager multiManager = new MultiCategoryArticleManager();

        // Only the fetch is started here; the result is neither read nor used to update any view
        // in this method.
        multiManager.fetchAndCacheArticles(PreferenceHelper.getJwt(context));
    }

    /**
     * レイアウト情報設定
     *
     * @param article    記事
     * @param layoutRss  RemoteViews
     * @param keywordId  キーワードID
     * @param position  位置
     */
    public void setLayoutRssInfo(ArticlesResponse.Article article, RemoteViews layoutRss,
                                 int keywordId, int position) {
        Logger.logInfo("setLayoutRssInfo execution");
        // article must be non-null. Its image and link URLs must also be non-null, because the
        // helpers call isEmpty on them.
        String title = article.getTitle();
        Logger.logInfo("title: " + title);
        int titleId;
        // Only positions 0 to 3 set a title. Any other position leaves the title views unchanged.
        switch (position) {
            case 0:
                titleId = R.id.text;
                layoutRss.setTextViewText(titleId, title);
                break;
            case 1:
                titleId = R.id.text_2;
                layoutRss.setTextViewText(titleId, title);
                break;
            case 2:
                titleId = R.id.text_3;
                layoutRss.setTextViewText(titleId, title);
                break;
            case 3:
                titleId = R.id.text_4;
                layoutRss.setTextViewText(titleId, title);
                break;
        }

        String mediaName = article.getMediaName();

        // When the media name is missing, keywords 6 and 99 get a fixed label and every other
        // keyword shows an empty line.
        if (mediaName == null || mediaName.isEmpty()) {
            switch (keywordId) {
                case 6:
                    mediaName = "\u30a8\u30b7\u30ab\u30eb\u30e9\u30a4\u30d5\u30b9\u30bf\u30a4\u30eb";
                    break;
                case 99:
                    mediaName = "\u30b9\u30de\u30db\u306e\u6d3b\u7528\u60c5\u5831";
                    break;
                default:
                    mediaName = "";
                    break;
            }
        }
        // mediaName is non-null from here on, so the text views never receive null.
        Logger.logInfo("text2: " + mediaName);
        int mediaNameId;
        // Uses the same position-to-slot mapping as the titles, so a slot's title and media name
        // always stay in the same row.
        switch (position) {
            case 0:
                mediaNameId = R.id.text2;
                layoutRss.setTextViewText(mediaNameId, mediaName);
                break;
            case 1:
                mediaNameId = R.id.text2_2;
                layoutRss.setTextViewText(mediaNameId, mediaName);
                break;
            case 2:
                mediaNameId = R.id.text2_3;
                layoutRss.setTextViewText(mediaNameId, mediaName);
                break;
            case 3:
                mediaNameId = R.id.text2_4;
                layoutRss.setTextViewText(mediaNameId, mediaName);
                break;
        }
        // The image and the click intent are set after the text. For positions outside 0 to 3,
        // these still act on slot 0's image and on R.id.layout.
        setRssImage(layoutRss, article.getImageUrl(), position);
        // The title goes into the intent as the "rssTitle" extra without a null check, so a null
        // title is passed on as null.
        setRssUrl(layoutRss, article.getLinkUrl(), title);
    }
}
