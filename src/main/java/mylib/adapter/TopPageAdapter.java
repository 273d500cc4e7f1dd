/*
 * Supplies the eleven pages of the top-screen pager. getItem builds the fragment for a position
 * and getPageTitle gives its tab label; both switch on the same positions 0 to 10 that getCount
 * reports. Positions 6 to 9 share one web fragment type, told apart by a key string. The last
 * page's title is read from stored preferences.
 */
package mylib.adapter;

import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import jp.co.taltaza.parkksbapp.CustomApplication;
import jp.co.taltaza.parkksbapp.SpAppPref;

import mylib.flagment.TopCouponFlagment;
import mylib.flagment.TopHosuuFlagment;
import mylib.flagment.TopNewsFlagment;
import mylib.flagment.TopNewsZenkokuFlagment;
import mylib.flagment.TopNozoponFlagment;
import mylib.flagment.TopPointFlagment;
import mylib.flagment.TopWeatherFlagment;
import mylib.flagment.TopWebFlagment;

/**
 * トップ画面のページャのアダプター
 */
public class TopPageAdapter extends FragmentPagerAdapter {

    private SharedPreferences mSp;

    //アダプターのコンストラクタ
    public TopPageAdapter(FragmentManager fm) {
        super(fm);
        // Read once here and kept for the position 10 title.
        mSp = SpAppPref.getPref(CustomApplication.getInstance());  //データの保存用
    }

    //pageに入れるフラグメントの中身を決めている
    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when the manager holds no fragment for that
        // position yet, so each call returns a new instance.
        switch (position) {
        case 0:
            return new TopWeatherFlagment();//天気
        case 1:
            return new TopNewsFlagment();//エリアニュース
        case 2:
            return new TopNewsZenkokuFlagment();//全国ニュース
        case 3:
            return new TopCouponFlagment();//クーポン
        case 4:
            return new TopHosuuFlagment();//歩数計
        case 5:
            return new TopPointFlagment();//ポイント
        case 6:
            return TopWebFlagment.newInstance("event");//イベント
        case 7:
            return TopWebFlagment.newInstance("gourmet");//グルメ
        case 8:
            return TopWebFlagment.newInstance("tv");//TV番組
        case 9:
            return TopWebFlagment.newInstance("radio");//FM香川
        case 10:
            return new TopNozoponFlagment();//のぞポン
        default:
            // デフォルトは天気
            return new TopWeatherFlagment();
        }
    }

    //ページタイトル
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
        case 0:
            return " 天　気 ";
        case 1:
            // The embedded \n splits the tab label over two lines.
            return " エリア \n ニュース ";
        case 2:
            return " 全国 \n ニュース ";
        case 3:
            return " クーポン ";
        case 4:
            return " 歩数計 ";
        case 5:
            return " ポイント ";
        case 6:
            return " イベント ";
        case 7:
            return " グルメ ";
        case 8:
            return " TV \n 番組表 ";
        case 9:
            return " FM香川 ";
        case 10:
            // Uses the saved "NozoponTitle" value, or the built-in label when none is stored.
            return mSp.getString("NozoponTitle","のぞポン");
        default:
            return "";
        }
    }

    //ページ数
    @Override
    public int getCount() {
        // Must match the cases above; positions past 10 would get the weather page and an empty
        // title.
        return 11;
    }
}
