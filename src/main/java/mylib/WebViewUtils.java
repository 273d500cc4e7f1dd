package mylib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.FilenameUtils;

public class WebViewUtils {
    /**
     * ホストが自社ドメインそのものか、そのサブドメインかを判定します。
     * @return true: 自社ドメイン, false: それ以外（ドメイン名を含むだけの他社ホストも含む）
     */
    public static boolean isOwnHost(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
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
            context.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            Log.e("WebView", "Unable to launch. intent=" + intent, e);
        }
    }

}
