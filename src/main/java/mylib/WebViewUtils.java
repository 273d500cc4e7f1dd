/*
 * URL helpers for WebView pages: a host-to-domain match, and a check that sends links to .pdf
 * files to an outside viewer instead of the WebView.
 */
package mylib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class WebViewUtils {
    /**
     * ホストがドメインそのものか、そのサブドメインかを判定します。
     * @return true: そのドメイン, false: それ以外（ドメイン名を含むだけの他のホストも含む）
     */
    public static boolean isHostOf(String host, String domain) {
        // Only host is lowercased, so pass domain in lowercase; the dot prefix makes
        // "shop.example.com" match "example.com" while "badexample.com" does not.
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals(domain) || h.endsWith("." + domain);
    }

    /**
     * PDFファイルへのリンクを処理します。
     * @param redirectUrl
     * @return true: PDFを開いた, false: PDFではないのでなにもしない。
     */
    public static boolean handlePdfLink(String redirectUrl, Context context) {
        try {
            final URL url = new URL(redirectUrl);

            final String fileName = FilenameUtils.getName(url.getPath());
            if (fileName != null && fileName.endsWith(".pdf")) {
                // PDF を開く
                final Uri uri = Uri.parse(redirectUrl);
                startActivitySafely(new Intent(Intent.ACTION_VIEW, uri), context);
                return true;
            }
        } catch (MalformedURLException e) {
            // do nothing
        }
        return false;
    }

    /**
     * アクティビティを起動する。起動できるアクティビティが無い場合はログを出力する。
     *
     * @param intent intent.data に遷移先のURIを指定してください。
     */
    private static void startActivitySafely(final Intent intent, Context context) {
        try {
            // A missing viewer is only logged, so handlePdfLink still returns true when nothing
            // opened.
            context.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
        }
    }

}
