package net.jalrenex.twitter;

import android.content.Context;

import net.jalrenex.R;
import net.jalrenex.db.entity.Bookmark;
import net.jalrenex.util.CommonUtils;
import net.jalrenex.util.LogService;
import net.jalrenex.util.PersistentUtil;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

/**
 * Twitter utility class for easy posting 
 * to Twitter.
 */
public class TwitterUtils {
    private static final String TAG = TwitterUtils.class.getSimpleName();
    /**
     * Modify bookmark to show proper title and subject.
     */
    public static String customizeBookmarkText(final Bookmark bkm) {
        // String.valueOf turns a null from toReferenceString into "null" instead of throwing. The result
        // is the bookmark's own text, one newline, then the cleaned verse text.
        return new StringBuilder(String.valueOf(bkm.toReferenceString())).append("\n").append(CommonUtils.verseCleanup(bkm.text)).toString();
    }
    /**
     * Send the string as a tweet. 
     */
    public static void sendTweet(final Context context, final AccessToken accessToken, final String text) {
        // Both callbacks toast through the given context, so it must still be usable when the
        // operation reports back.
        final SendTweetAsyncOperation sendTweet = new SendTweetAsyncOperation(
                new SendTweetAsyncOperation.TwitterListener() {

                    @Override
                    public void onTwitterError(TwitterException e) {
                        LogService.log(TAG, "onTwitterError : " + e.getErrorMessage());
                        // Twitter's codes 186 (too long) and 187 (duplicate), read on return from the sign-in
                        PersistentUtil.putBoolean("TWITTER_LENGTH_EXCEED", e.getErrorCode() == 186);
                        PersistentUtil.putBoolean("TWITTER_DUPLICATE_POST", e.getErrorCode() == 187);
                        // The "" + concatenation shows a null error message as "null" rather than
                        // failing.
                        LogService.toast(context, "" + e.getErrorMessage());
                    }

                    @Override
                    public void onSuccess() {
                        LogService.log(TAG, "onSuccess");
                        PersistentUtil.putBoolean("TWITTER_LENGTH_EXCEED", false);
                        PersistentUtil.putBoolean("TWITTER_DUPLICATE_POST", false);
                        LogService.toast(context, context.getResources().getString(
                                R.string.tweeted_successfully));
                    }
                }, accessToken );

        sendTweet.execute(text);
    }

}
