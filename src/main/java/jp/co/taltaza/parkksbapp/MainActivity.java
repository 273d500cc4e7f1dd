package jp.co.taltaza.parkksbapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mylib.AppVersion;
import mylib.DisplayUtils;
import mylib.EmergencyEventSwitch;
import mylib.HttpManager;
import mylib.HttpTaskSendDailyStep;
import mylib.JSONUtils;
import mylib.StringUtils;
import mylib.TopViewPager;
import mylib.ViewUtils;
import mylib.WebViewUtils;
import mylib.adapter.TopPageAdapter;
import mylib.flagment.TopCouponFlagment;
import mylib.flagment.TopHosuuFlagment;
import mylib.flagment.TopNewsFlagment;
import mylib.flagment.TopNewsZenkokuFlagment;
import mylib.flagment.TopNozoponFlagment;
import mylib.flagment.TopPointFlagment;
import mylib.flagment.TopWeatherFlagment;
import mylib.flagment.TopWebFlagment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends RnbBaseFragmentActivity {
    static final String TAG = "MainActivity";
    /**
     * Gates only the JSON error log in getUserPoint; every other log call here is unconditional.
     */
    final static boolean DEBUG = true;

    private float density;
    /**
     * Filled from the default display in onCreate and read by initInformationFeature for the
     * placeholder padding, so it must be set before that call.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Holds one child per ticker entry in list order, so its displayed child index is the position
     * used to read the parallel information lists.
     */
    private ViewFlipper flipperView;
    /**
     * Three-line blank placeholder shown until the first list arrives; the first successful fetch
     * removes only this view.
     */
    private TextView telopTextView;
    /**
     * The message, id, link and thumbnail lists are parallel: position i of each describes ticker
     * page i. getTelopData replaces all four together on each non-empty response, and they stay
     * null until the first one.
     */
    private ArrayList<String> mInformationTextList;
    private ArrayList<String> mInformationIdList;
    private ArrayList<String> mInformationLinkList;
    private ArrayList<String> mInformationThumbList;
    /**
     * Maps a thumbnail name to its Base64 PNG. It is rebuilt empty on every fetch and saved to the
     * "ThumbData" preferences as JSON once every thumbnail of that fetch has been handled, so the
     * saved cache only holds names from the latest list.
     */
    private Map<String, String> thumbMap;
    /**
     * Number of entries in the current list whose thumbnail name isEmptyTrm does not reject;
     * saving thumbMap waits for hashCount to reach it.
     */
    private int thumbCount;
    /**
     * Thumbnails handled so far in the current fetch. It counts both cache hits and finished
     * downloads, including failed ones.
     */
    private int hashCount;
    private LinearLayout mMainContents;
    private View mBtn_point;
    /**
     * True until the first onResume, which skips the ticker and tab-title refresh because onCreate
     * has just started the ticker fetch.
     */
    private Boolean firstSetInfo = true;
    /**
     * Lets onWindowFocusChanged notify the first page exactly once; onResume notifies the current
     * page only after that has happened.
     */
    private Boolean firstDisp = true;
    /**
     * Set while a swipe's out-animation runs; taps and further swipes on the ticker are ignored
     * meanwhile.
     */
    private boolean isTelopSliding;
    /**
     * Turns horizontal drags on the ticker into manual page turns. It receives events only through
     * the flipper's touch listener, which is installed after the first list arrives.
     */
    private GestureDetector telopGesture;
    private Animation.AnimationListener telopListener;

    TopViewPager topPager;
    TopPageAdapter topPageAdapter;
    TabLayout tabLayout;
    View originalTabBar1;

    /**
     * Each flag mirrors its layout's visibility. Every open first closes the menu already shown,
     * without animation, so at most one flag is true, and closeDispedMenu relies on that.
     */
    Boolean isLeftVisible = false;
    LinearLayout leftMenuLayout;
    Boolean isRightVisible = false;
    LinearLayout rightMenuLayout;
    Boolean isBottomVisible = false;
    LinearLayout bottomMenuLayout;
    Boolean isSettingVisible = false;
    LinearLayout settingMenuLayout;
    /**
     * Dimming overlay behind whichever menu is open; touching it closes that menu.
     */
    View grayView;

    private final int telopThumbWidth = 80;

    /**
     * These indices must match the page order of TopPageAdapter. changeHomeSlide casts the
     * fragment at each index to a fixed class, and the tab setup calls getTabAt for each one.
     */
    final int TAB_NUM_WEATHER = 0;
    final int TAB_NUM_NEWS_LOCAL = 1;
    final int TAB_NUM_NEWS_JAPAN = 2;
    final int TAB_NUM_COUPON = 3;
    final int TAB_NUM_HOSUU = 4;
    final int TAB_NUM_POINT = 5;
    final int TAB_NUM_EVENT = 6;
    final int TAB_NUM_GOURMET = 7;
    final int TAB_NUM_TV = 8;
    final int TAB_NUM_RADIO = 9;
    final int TAB_NUM_NOZOPON = 10;

    static final String INTENT_EXTRA_KEY_TARGET = "target";
    static final String INTENT_EXTRA_FROM_SPECIFIC = "from_specific";
    /**
     * Set when WebSpecialActivity is opened from the emergency check. The next onResume clears it
     * and runs that check once with checkSpecific false.
     */
    private boolean mOpenedSpecific;
    private Handler mHandler;
    private FirebaseAnalytics mAnalytics;

    //ディスプレイサイズ
    private int mDisplaySizeX;
    private int mDisplaySizeY;
    private float mDisplayDensity;

    /**
     * 緊急速報のお知らせボタンハンドラ
     */
    private Handler mEmergeButtonHandler;
    private TextView mEmergeTextButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // The layout must be inflated before any findViewById call below.
        setContentView(R.layout.activity_main);
        // Created on the main thread, so Runnables posted to it from the emergency check thread
        // update the banner on the UI thread.
        mEmergeButtonHandler = new Handler();
        mEmergeTextButton = (TextView) findViewById(R.id.emerge_text_btn);

        // 通知チャンネル設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist from API 26 on. The two earlier channel ids are deleted
            // if they are still registered, so only the current channel is left in the system
            // settings.
            String id = getString(R.string.channel_id_new2);
            NotificationManager manager = getSystemService(NotificationManager.class);
            NotificationChannel oldOneChannel = manager.getNotificationChannel(getString(R.string.channel_id_old));
            NotificationChannel oldChannel = manager.getNotificationChannel(getString(R.string.channel_id_new));

            if (oldOneChannel != null) {
                manager.deleteNotificationChannel(getString(R.string.channel_id_old));
            }
            if (oldChannel != null) {
                manager.deleteNotificationChannel(getString(R.string.channel_id_new));
            }

            // The channel is created only when missing, so an existing channel and any settings
            // the user changed on it are left untouched. Importance is the default level, with
            // badges on.
            NotificationChannel channel = manager.getNotificationChannel(id);
            if (channel == null) {
                String name = getString(R.string.channel_name);
                String description = getString(R.string.channel_description);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                channel = new NotificationChannel(id,name,importance);
                channel.setDescription(description);

                channel.setShowBadge(true);

                manager.createNotificationChannel(channel);
            }
        }

        mHandler = new Handler();
        // Every listener and page notification below logs analytics events through this instance.
        mAnalytics = FirebaseAnalytics.getInstance(this);

        DisplayMetrics metrix = DisplayUtils.getDisplayMetrics(this);
        mDisplaySizeX = metrix.widthPixels;
        mDisplaySizeY = metrix.heightPixels;
        mDisplayDensity = metrix.density;
        Log.d(TAG, "[Display Size] x:"+mDisplaySizeX +", y:" +mDisplaySizeY);
        Log.d(TAG, "[Display Density]"+mDisplayDensity);

        // displayMetrics must be filled before initInformationFeature runs at the end of onCreate,
        // because the placeholder padding reads its scaledDensity.
        density = getResources().getDisplayMetrics().density;
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        flipperView = (ViewFlipper) findViewById(R.id.flipper);

        mMainContents = (LinearLayout) findViewById(R.id.main_contents);

        originalTabBar1 = findViewById(R.id.originalTabBar1);
        topPager = (TopViewPager) findViewById(R.id.mainPager);

        // Pages are created through the support fragment manager; changeHomeSlide later finds them
        // by the tag that makeFragmentName builds.
        topPageAdapter = new TopPageAdapter(this.getSupportFragmentManager());
        topPager.setAdapter(topPageAdapter);
        // With eleven tab indices, keeping up to ten pages on each side of the current one means
        // no page is destroyed once created, so each fragment stays findable by its tag.
        topPager.setOffscreenPageLimit(10);

        tabLayout = findViewById(R.id.tab_layout);
        // setupWithViewPager builds the tabs from the adapter. The getTabAt calls below therefore
        // assume at least eleven pages; a missing tab returns null and the call on it would throw.
        tabLayout.setupWithViewPager(topPager);
        // Every tab gets the same custom view; loadTabMenuData later writes the Nozopon title into
        // the android.R.id.text1 view inside it.
        tabLayout.getTabAt(TAB_NUM_WEATHER).setCustomView(R.layout.tab_ksb);
        tabLayout.getTabAt(TAB_NUM_NEWS_LOCAL).setCustomView(R.layout.tab_ksb);
        tabLayout.getTabAt(TAB_NUM_NEWS_JAPAN).setCustomView(R.layout.tab_ksb);
        tabLayout.getTabAt(TAB_NUM_HOSUU).setCustomView(R.layout.tab_ksb);
        tabLayout.getTabAt(TAB_NUM_POINT).setCustomView(R.layout.tab_ksb);
        tabLayout.getTabAt(TAB_NUM_COUPON).setCustomView(R.layout.tab_ksb);
        tabLayout.getTabAt(TAB_NUM_EVENT).setCustomView(R.layout.tab_ksb);
        tabLayout.getTabAt(TAB_NUM_GOURMET).setCustomView(R.layout.tab_ksb);
        tabLayout.getTabAt(TAB_NUM_TV).setCustomView(R.layout.tab_ksb);
        tabLayout.getTabAt(TAB_NUM_RADIO).setCustomView(R.layout.tab_ksb);
        tabLayout.getTabAt(TAB_NUM_NOZOPON).setCustomView(R.layout.tab_ksb);

        // Pages are notified only when scrolling settles. A swipe or a tab tap that passes several
        // pages therefore logs one event, for the page that ends up shown.
        topPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int index = topPager.getCurrentItem();
                    changeHomeSlide(index, false);
                }
            }
        });

        // The menu item listeners look up their views directly, so the menu layout fields below
        // need not be set first.
        setLeftMenuEvent();
        setRightMenuEvent();
        setPlayMenuEvent();

        leftMenuLayout = (LinearLayout) findViewById(R.id.leftLayout);
        rightMenuLayout = (LinearLayout) findViewById(R.id.rightLayout);
        bottomMenuLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        settingMenuLayout = (LinearLayout) findViewById(R.id.settingLayout);
        grayView = findViewById(R.id.grayView);

        (grayView).setOnTouchListener(new View.OnTouchListener() {
            // Any touch on the overlay closes the open menu with animation. The touch is consumed,
            // so it does not reach the content behind.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeDispedMenu(true);
                return true;
            }
        });

        (findViewById(R.id.leftMenuCloseButton)).setOnTouchListener(new View.OnTouchListener() {
            // The close buttons return false, so the touch is not consumed and the view's own
            // touch handling still runs after the menu is closed.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isLeftVisible) {
                    closeLeftMenu(true);
                }
                return false;
            }
        });
        (findViewById(R.id.bottomMenuCloseButton)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isBottomVisible) {
                    closeBottomMenu(true);
                }
                return false;
            }
        });

        (findViewById(R.id.rightMenuCloseButton)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isRightVisible) {
                    closeRightMenu(true);
                }
                return false;
            }
        });

        (findViewById(R.id.settingMenuCloseButton)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isSettingVisible) {
                    closeSettingMenu(true);
                }
                return false;
            }
        });

        (findViewById(R.id.btn_send)).setOnClickListener(new View.OnClickListener() {
            // Toggles the left menu. To open it, any other open menu is closed without animation.
            // The layout then slides up from one full height below its place (Y offset 1.0 to 0.0
            // of its own height) over 300 ms while the overlay fades in over 300 ms. Visibility
            // and the flag are set right after the animations start.
            @Override
            public void onClick(View v) {
                if (isLeftVisible) {
                    closeLeftMenu(true);
                } else {
                    closeDispedMenu(false);
                    TranslateAnimation animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

                    animation.setDuration(300);
                    animation.setRepeatCount(0);
                    animation.setFillAfter(false);
                    leftMenuLayout.startAnimation(animation);

                    AlphaAnimation animation2 = new AlphaAnimation(0f, 1f);

                    animation2.setDuration(300);
                    animation2.setFillAfter(false);
                    grayView.startAnimation(animation2);

                    grayView.setVisibility(View.VISIBLE);
                    leftMenuLayout.setVisibility(View.VISIBLE);
                    isLeftVisible = true;
                }
            }
        });

        (findViewById(R.id.btn_know)).setOnClickListener(new View.OnClickListener() {
            // Same open and close toggle as the left menu, for the right menu layout.
            @Override
            public void onClick(View v) {
                if (isRightVisible) {
                    closeRightMenu(true);
                } else {
                    closeDispedMenu(false);
                    TranslateAnimation animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

                    animation.setDuration(300);
                    animation.setRepeatCount(0);
                    animation.setFillAfter(false);
                    rightMenuLayout.startAnimation(animation);

                    AlphaAnimation animation2 = new AlphaAnimation(0f, 1f);

                    animation2.setDuration(300);
                    animation2.setFillAfter(false);
                    grayView.startAnimation(animation2);

                    grayView.setVisibility(View.VISIBLE);
                    rightMenuLayout.setVisibility(View.VISIBLE);
                    isRightVisible = true;
                }
            }
        });

        (findViewById(R.id.btn_play)).setOnClickListener(new View.OnClickListener() {
            // Same open and close toggle, for the bottom menu layout.
            @Override
            public void onClick(View v) {
                if (isBottomVisible) {
                    closeBottomMenu(true);
                } else {
                    closeDispedMenu(false);
                    TranslateAnimation animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

                    animation.setDuration(300);
                    animation.setRepeatCount(0);
                    animation.setFillAfter(false);
                    bottomMenuLayout.startAnimation(animation);

                    AlphaAnimation animation2 = new AlphaAnimation(0f, 1f);

                    animation2.setDuration(300);
                    animation2.setFillAfter(false);
                    grayView.startAnimation(animation2);

                    grayView.setVisibility(View.VISIBLE);
                    bottomMenuLayout.setVisibility(View.VISIBLE);
                    isBottomVisible = true;
                }
            }
        });

        (findViewById(R.id.btn_setting)).setOnClickListener(new View.OnClickListener() {
            // Same open and close toggle, for the setting menu layout.
            @Override
            public void onClick(View v) {
                if (isSettingVisible) {
                    closeSettingMenu(true);
                } else {
                    closeDispedMenu(false);
                    TranslateAnimation animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

                    animation.setDuration(300);
                    animation.setRepeatCount(0);
                    animation.setFillAfter(false);
                    settingMenuLayout.startAnimation(animation);

                    AlphaAnimation animation2 = new AlphaAnimation(0f, 1f);

                    animation2.setDuration(300);
                    animation2.setFillAfter(false);
                    grayView.startAnimation(animation2);

                    grayView.setVisibility(View.VISIBLE);
                    settingMenuLayout.setVisibility(View.VISIBLE);
                    isSettingVisible = true;
                }
            }
        });

        // Logs the point tap and opens the point page. The button's label is the point total that
        // getUserPoint sets on each resume.
        mBtn_point = findViewById(R.id.btn_point);
        mBtn_point.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_point", bundle);

                startPoint();
            }
        });

        // Cleared before initInformationFeature installs the listeners that read and set it.
        isTelopSliding = false;
        initInformationFeature();

        // Tapping the notice icon hides the unread badge at once, without waiting for a new count,
        // and opens the history screen on its "info" tab.
        ImageView oshirase = (ImageView) findViewById(R.id.mainOshirase);
        oshirase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalytics.logEvent("ksb_badge", new Bundle());

                findViewById(R.id.oshirase_badge).setVisibility(View.GONE);
                Intent intent = new Intent(MainActivity.this, NotificationHistoryActivity.class);
                intent.putExtra("tab", "info");
                startActivity(intent);
            }
        });


        // A target is handled here only on a fresh start. When savedInstanceState is non-null the
        // activity is being recreated, and the target from the same intent is not opened again.
        // Intents delivered later go through onNewIntent.
        Intent intent = getIntent();

        if (savedInstanceState == null && intent != null && intent.getStringExtra(INTENT_EXTRA_KEY_TARGET) != null) {
            checkPushNotification(intent);
        }


    }

    /**
     * With hasAnime, the menu slides down by its own height over 300 ms while the overlay fades
     * out over 500 ms; without it, the views are only hidden. Both branches end with overlay and
     * menu GONE and the flag false. The Boolean is unboxed, so a null argument throws.
     */
    private void closeLeftMenu(Boolean hasAnime) {
        if (hasAnime) {
            TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);

            animation.setDuration(300);
            animation.setRepeatCount(0);
            animation.setFillAfter(false);
            leftMenuLayout.startAnimation(animation);

            AlphaAnimation animation2 = new AlphaAnimation(1f, 0f);

            animation2.setDuration(500);
            animation2.setFillAfter(false);
            grayView.startAnimation(animation2);

            grayView.setVisibility(View.GONE);
            leftMenuLayout.setVisibility(View.GONE);
            isLeftVisible = false;
        } else {
            grayView.setVisibility(View.GONE);
            leftMenuLayout.setVisibility(View.GONE);
            isLeftVisible = false;
        }
    }

    /**
     * Same close behaviour as closeLeftMenu, for the right menu.
     */
    private void closeRightMenu(Boolean hasAnime) {
        if (hasAnime) {
            TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);

            animation.setDuration(300);
            animation.setRepeatCount(0);
            animation.setFillAfter(false);
            rightMenuLayout.startAnimation(animation);

            AlphaAnimation animation2 = new AlphaAnimation(1f, 0f);

            animation2.setDuration(500);
            animation2.setFillAfter(false);
            grayView.startAnimation(animation2);

            grayView.setVisibility(View.GONE);
            rightMenuLayout.setVisibility(View.GONE);
            isRightVisible = false;
        } else {
            grayView.setVisibility(View.GONE);
            rightMenuLayout.setVisibility(View.GONE);
            isRightVisible = false;
        }
    }

    /**
     * Same close behaviour as closeLeftMenu, for the bottom menu.
     */
    private void closeBottomMenu(Boolean hasAnime) {
        if (hasAnime) {
            TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);

            animation.setDuration(300);
            animation.setRepeatCount(0);
            animation.setFillAfter(false);
            bottomMenuLayout.startAnimation(animation);

            AlphaAnimation animation2 = new AlphaAnimation(1f, 0f);

            animation2.setDuration(500);
            animation2.setFillAfter(false);
            grayView.startAnimation(animation2);

            grayView.setVisibility(View.GONE);
            bottomMenuLayout.setVisibility(View.GONE);
            isBottomVisible = false;
        } else {
            grayView.setVisibility(View.GONE);
            bottomMenuLayout.setVisibility(View.GONE);
            isBottomVisible = false;
        }
    }

    /**
     * Same close behaviour as closeLeftMenu, for the setting menu.
     */
    private void closeSettingMenu(Boolean hasAnime) {
        if (hasAnime) {
            TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);

            animation.setDuration(300);
            animation.setRepeatCount(0);
            animation.setFillAfter(false);
            settingMenuLayout.startAnimation(animation);

            AlphaAnimation animation2 = new AlphaAnimation(1f, 0f);

            animation2.setDuration(500);
            animation2.setFillAfter(false);
            grayView.startAnimation(animation2);

            grayView.setVisibility(View.GONE);
            settingMenuLayout.setVisibility(View.GONE);
            isSettingVisible = false;
        } else {
            grayView.setVisibility(View.GONE);
            settingMenuLayout.setVisibility(View.GONE);
            isSettingVisible = false;
        }
    }

    /**
     * Closes only the first open menu in the order left, right, bottom, setting, with or without
     * animation as asked; the single-open-menu rule makes that the only one. It does nothing when
     * no menu is open.
     */
    public void closeDispedMenu(Boolean hasAnime) {
        if (isLeftVisible || isRightVisible || isBottomVisible || isSettingVisible) {
            if (isLeftVisible) {
                closeLeftMenu(hasAnime);
            } else if (isRightVisible) {
                closeRightMenu(hasAnime);
            } else if (isBottomVisible) {
                closeBottomMenu(hasAnime);
            } else {
                closeSettingMenu(hasAnime);
            }
        }
    }

    /**
     * Handles a target extra on intents delivered to the already running activity, the same way
     * onCreate handles the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null && intent.getStringExtra(INTENT_EXTRA_KEY_TARGET) != null) {
            checkPushNotification(intent);
        }
    }

    /**
     * The target string goes to tryOpen unchanged, so a push can name any in-app destination or an
     * external URL.
     */
    private void checkPushNotification(Intent intent) {
        Log.d(TAG, "check_push");
        String target = intent.getStringExtra(INTENT_EXTRA_KEY_TARGET);
        Log.d(TAG, "target:" + target);

        tryOpen(target);
    }


    /**
     * The first focus notifies the current page once. Later focus changes are ignored through
     * firstDisp, and onResume takes over notifying after that.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);


        Log.d(TAG, "onWindowFocusChanged");


        if(firstDisp) {
            LinearLayout tapbar = (LinearLayout) findViewById(R.id.header);

            String fragNewsName = makeFragmentName(topPageAdapter,topPager.getId(), TAB_NUM_GOURMET);
            int index = topPager.getCurrentItem();
            changeHomeSlide(index, false);
            firstDisp = false;
        }
    }

//    ViewPage用にfragmentの名前を作成
    private String makeFragmentName(TopPageAdapter adapter, int viewId, int index) {
        // Builds "android:switcher:<viewId>:<itemId>", the tag FragmentPagerAdapter gives the
        // fragments it adds. For viewId 100 and item id 3 the result is "android:switcher:100:3".
        // findFragmentByTag finds a page only if the adapter tags its fragments this way.
        return "android:switcher:" + viewId + ":" + adapter.getItemId(index);
    }

    /**
     * Logs an analytics event for the given tab index and, if that page's fragment has been
     * created, calls its selectedFragment. An index outside the eleven constants does nothing.
     * Each index is cast to a fixed fragment class, so the adapter's order must match; indices 6
     * to 9 all use TopWebFlagment.
     */
    private void changeHomeSlide(int move, Boolean onlyView) {
        //weather
        if (move == TAB_NUM_WEATHER) {
            mAnalytics.logEvent("ksb_tab_weather",new Bundle());
            final String mFragNewsName = makeFragmentName(topPageAdapter,topPager.getId(), TAB_NUM_WEATHER);
            TopWeatherFlagment fragWeatherNews = (TopWeatherFlagment) getSupportFragmentManager().findFragmentByTag(mFragNewsName);
            if(fragWeatherNews != null){
                fragWeatherNews.selectedFragment();
            }
        }
        //News
        else if (move == TAB_NUM_NEWS_LOCAL) {
            mAnalytics.logEvent("ksb_tab_area_news",new Bundle());
            final String mFragNewsName = makeFragmentName(topPageAdapter,topPager.getId(), TAB_NUM_NEWS_LOCAL);
            TopNewsFlagment fragLocalNews = (TopNewsFlagment) getSupportFragmentManager().findFragmentByTag(mFragNewsName);
            if(fragLocalNews != null){
                fragLocalNews.selectedFragment();
            }
        }
        else if (move == TAB_NUM_NEWS_JAPAN) {
            mAnalytics.logEvent("ksb_tab_national_news",new Bundle());
            final String mFragNewsName = makeFragmentName(topPageAdapter,topPager.getId(), TAB_NUM_NEWS_JAPAN);
            TopNewsZenkokuFlagment fragJapanNews = (TopNewsZenkokuFlagment) getSupportFragmentManager().findFragmentByTag(mFragNewsName);
            if(fragJapanNews != null){
                fragJapanNews.selectedFragment();
            }
        }
        //hosuu
        else if (move == TAB_NUM_HOSUU) {
            mAnalytics.logEvent("ksb_tab_pedometer",new Bundle());
            final String mFragNewsName = makeFragmentName(topPageAdapter,topPager.getId(), TAB_NUM_HOSUU);
            TopHosuuFlagment fragHosuuNews = (TopHosuuFlagment) getSupportFragmentManager().findFragmentByTag(mFragNewsName);
            if(fragHosuuNews != null){
                fragHosuuNews.selectedFragment();
            }
        }
        //point
        else if (move == TAB_NUM_POINT) {
            mAnalytics.logEvent("ksb_tab_point",new Bundle());
            final String mFragNewsName = makeFragmentName(topPageAdapter,topPager.getId(), TAB_NUM_POINT);
            TopPointFlagment fragPointNews = (TopPointFlagment) getSupportFragmentManager().findFragmentByTag(mFragNewsName);
            if(fragPointNews != null){
                fragPointNews.selectedFragment();
            }
        }
        //coupon
        else if (move == TAB_NUM_COUPON) {
            mAnalytics.logEvent("ksb_tab_coupon",new Bundle());
            final String mFragNewsName = makeFragmentName(topPageAdapter,topPager.getId(), TAB_NUM_COUPON);
            TopCouponFlagment fragCouponNews = (TopCouponFlagment) getSupportFragmentManager().findFragmentByTag(mFragNewsName);
            if(fragCouponNews != null){
                fragCouponNews.selectedFragment();
            }
        }
        //event
        else if (move == TAB_NUM_EVENT) {
            mAnalytics.logEvent("ksb_tab_event",new Bundle());
            final String mFragNewsName = makeFragmentName(topPageAdapter,topPager.getId(), TAB_NUM_EVENT);
            TopWebFlagment fragEventNews = (TopWebFlagment) getSupportFragmentManager().findFragmentByTag(mFragNewsName);
            if(fragEventNews != null){
                fragEventNews.selectedFragment();
            }
        }
        //Gourmet
        else if (move == TAB_NUM_GOURMET) {
            mAnalytics.logEvent("ksb_tab_gourmet",new Bundle());
            final String mFragNewsName = makeFragmentName(topPageAdapter,topPager.getId(), TAB_NUM_GOURMET);
            TopWebFlagment fragGourmetNews = (TopWebFlagment) getSupportFragmentManager().findFragmentByTag(mFragNewsName);
            if(fragGourmetNews != null){
                fragGourmetNews.selectedFragment();
            }
        }
        //TV
        else if (move == TAB_NUM_TV) {
            mAnalytics.logEvent("ksb_tab_tv",new Bundle());
            final String mFragNewsName = makeFragmentName(topPageAdapter,topPager.getId(), TAB_NUM_TV);
            TopWebFlagment fragTvNews = (TopWebFlagment) getSupportFragmentManager().findFragmentByTag(mFragNewsName);
            if(fragTvNews != null){
                fragTvNews.selectedFragment();
            }
        }
        //Radio
        else if (move == TAB_NUM_RADIO) {
            mAnalytics.logEvent("ksb_tab_radio",new Bundle());
            final String mFragNewsName = makeFragmentName(topPageAdapter,topPager.getId(), TAB_NUM_RADIO);
            TopWebFlagment fragRadioNews = (TopWebFlagment) getSupportFragmentManager().findFragmentByTag(mFragNewsName);
            if(fragRadioNews != null){
                fragRadioNews.selectedFragment();
            }
        }
        //nozopon
        else if (move == TAB_NUM_NOZOPON) {
            mAnalytics.logEvent("ksb_tab_nozopon",new Bundle());
            final String mFragNewsName = makeFragmentName(topPageAdapter,topPager.getId(), TAB_NUM_NOZOPON);
            TopNozoponFlagment fragNozoponNews = (TopNozoponFlagment) getSupportFragmentManager().findFragmentByTag(mFragNewsName);
            if(fragNozoponNews != null){
                fragNozoponNews.selectedFragment();
            }
        }
    }

    /**
     * Sets up the ticker before any data exists: a blank three-line placeholder, then the listener
     * that guards swipes, then the gesture detector, then the first fetch. Padding is 10 and 5
     * scaled pixels, so at scaledDensity 3.0 that is 30 px left and 15 px right.
     */
    private void initInformationFeature() {
        // テロップ初期設定
        telopTextView = new TextView(this);
        telopTextView.setPadding((int) (10 * displayMetrics.scaledDensity), 0, (int) (5 * displayMetrics.scaledDensity), 0);
        telopTextView.setText("\n\n\n");
        telopTextView.setMinLines(3);
        telopTextView.setMaxLines(3);
        flipperView.addView(telopTextView);

        // アニメーション開始・終了時の処理(テロップの連続タップ防止)
        telopListener = new Animation.AnimationListener() {
            // Attached only to the out-animations of manual swipes. Restoring right-in and
            // left-out at the end matters after a backward swipe; without it, automatic flipping
            // would keep using the reversed animations.
            @Override
            public void onAnimationStart(Animation animation) {
                Log.d(TAG, "onAnimationStart: ");
                isTelopSliding = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(TAG, "onAnimationEnd: ");
                isTelopSliding = false;
                // アニメーションをもとに戻す
                flipperView.setInAnimation(AnimationUtils.loadAnimation(
                        MainActivity.this, R.anim.telop_right_in));
                flipperView.setOutAnimation(AnimationUtils.loadAnimation(
                        MainActivity.this, R.anim.telop_left_out));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Log.d(TAG, "onAnimationRepeat: ");
            }
        };

        // テロップのジェスチャー設定
        telopGesture = new GestureDetector(this, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                   float velocityY) {
                // Flingのスクロール判定受け流し
                Log.d(TAG, "onFling: ");
                return true;
            }

            // onDown returns false, so the down event falls through to the flipper's own touch
            // handling and taps still reach its click listener.
            @Override
            public boolean onDown(MotionEvent e) {
                Log.d(TAG, "onDown: ");
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Log.d(TAG, "onLongPress: ");
            }

            // distanceX is the previous x minus the current x, so a positive value is a drag to
            // the left and shows the next page, and a negative one shows the previous page. For
            // example, if the finger moves from x 300 to x 270 between two events, distanceX is
            // 30, above the 20 px threshold, so showNext runs. Stopping before the flip and
            // starting after it keeps auto-advance from firing mid-swipe and restarts its
            // interval.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                Log.d(TAG, "onScroll: ");

                // スクロール中の連続フリック回避および1ページのみの場合は処理なし
                if (isTelopSliding
                        || mInformationTextList.size() <= 1
                        || Math.abs(distanceX) <= 20f)
                    return true;

                // 自動送りを一旦停止
                flipperView.stopFlipping();
                // Drag to the left: the new page enters from the right and the old one leaves to
                // the left. Fill-before applies each start offset before the animation begins.
                if (distanceX > 0) {
                    Animation r_inAni = AnimationUtils.loadAnimation(
                            MainActivity.this, R.anim.telop_right_in);
                    r_inAni.setFillBefore(true);
                    flipperView.setInAnimation(r_inAni);

                    Animation l_OutAni = AnimationUtils.loadAnimation(
                            MainActivity.this, R.anim.telop_left_out);
                    l_OutAni.setFillBefore(true);
                    l_OutAni.setAnimationListener(telopListener);
                    flipperView.setOutAnimation(l_OutAni);

                    flipperView.showNext();
                } else {
                    // Drag to the right: the animations are reversed and showPrevious wraps from
                    // the first page to the last.
                    Animation l_inAni = AnimationUtils.loadAnimation(
                            MainActivity.this, R.anim.telop_left_in);
                    l_inAni.setFillBefore(true);
                    flipperView.setInAnimation(l_inAni);

                    Animation r_OutAni = AnimationUtils.loadAnimation(
                            MainActivity.this, R.anim.telop_right_out);
                    r_OutAni.setFillBefore(true);
                    r_OutAni.setAnimationListener(telopListener);
                    flipperView.setOutAnimation(r_OutAni);

                    flipperView.showPrevious();
                }
                // 再度スクロールさせる
                flipperView.startFlipping();

                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                Log.d(TAG, "onShowPress: ");
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.d(TAG, "onSingleTapUp: ");
                return false;
            }
        });

        // viewInit true makes the first response remove only the placeholder rather than every
        // child.
        getTelopData(true);
    }

    /**
     * Fetches the ticker list in the background and rebuilds the flipper's pages on the main
     * thread. The thumbnail counters and thumbMap are reset before the request, so each fetch
     * builds its own cache map. On a network error the result is null and the current pages stay
     * as they are.
     */
    private void getTelopData(boolean viewInit) {
        thumbCount = 0;
        hashCount = 0;
        thumbMap = new HashMap<String,String>();
        // THREAD_POOL_EXECUTOR lets this request run alongside the other tasks started on resume
        // instead of waiting in AsyncTask's serial queue.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return new HttpManager().doGet(SpAppURL.INFO_MSG_GET_LIST);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    return;
                }

                try {
                    JSONArray apiTelop = new JSONArray(result);
                    // An empty list keeps the current pages and the lists their taps read.
                    if (apiTelop.length() == 0) {
                        return;
                    }

                    mInformationTextList = new ArrayList<String>();
                    mInformationIdList = new ArrayList<String>();
                    mInformationLinkList = new ArrayList<String>();
                    mInformationThumbList = new ArrayList<String>();
                    SharedPreferences shardPref = getSharedPreferences("ThumbData", MODE_PRIVATE);

                    SharedPreferences.Editor sp = shardPref.edit();
                    // Thumbnails cached by earlier fetches, stored as one JSON object of name to
                    // Base64 PNG. The default string parses as an object, so a first run does not
                    // throw here.
                    String respJsonStr = shardPref.getString("ThumbJSON","{\"\":\"\"}");

                    JSONObject objJson = new JSONObject(respJsonStr);

                    // Copies each entry into the four lists at the same position, reading every
                    // field through JSONUtils.optString. Entries that share a thumbnail name each
                    // add to thumbCount and each add to hashCount, so the two totals still meet.
                    for (int i = 0; i < apiTelop.length(); i++) {
                        JSONObject jsonObject = (JSONObject) apiTelop.get(i);
                        mInformationTextList.add(JSONUtils.optString(jsonObject, "message"));
                        mInformationIdList.add(JSONUtils.optString(jsonObject, "info_id"));
                        mInformationLinkList.add(JSONUtils.optString(jsonObject, "link_url"));
                        String thumb_file = JSONUtils.optString(jsonObject, "thumb_file");
                        mInformationThumbList.add(thumb_file);
                        if(!StringUtils.isEmptyTrm(thumb_file)) {
                            thumbCount++;
                        }
                    }

                    // On the first load only the placeholder is removed; later calls remove every
                    // old page before the new ones are added.
                    if (0 < mInformationTextList.size()) {
                        if (viewInit) {
                            flipperView.removeView(telopTextView);
                        } else {
                            flipperView.removeAllViews();
                        }
                        LinearLayout layout;
                        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                        for (int i = 0; i < mInformationTextList.size(); i++) {
                            // Inflated against the flipper to get layout parameters but not
                            // attached. addView below adds the pages in list order, so child i
                            // matches list position i.
                            layout = (LinearLayout) inflater.inflate(R.layout.home_telop,
                                    flipperView, false);
                            String str = mInformationThumbList.get(i);


                            ImageView imageView = (ImageView)layout.findViewById(R.id.homeTelopThumb);

                            if(str != null && !str.isEmpty()){

                                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                                // 保存済みのサムネイルがあれば使い、なければ取得する
                                String thumb_data = objJson.optString(str);
                                // A cached thumbnail is decoded right here and copied into the new
                                // thumbMap; a miss is downloaded by loadThumbImage. Whichever path
                                // handles the last thumbnail saves the map. Example: three
                                // thumbnails, two cached and one not: hashCount reaches 2 here,
                                // the download raises it to 3, equal to thumbCount, and
                                // loadThumbImage saves the map.
                                if(!thumb_data.isEmpty()) {
                                    byte[] decodedString = Base64.decode(thumb_data, Base64.DEFAULT);
                                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                    imageView.setImageBitmap(decodedByte);

                                    thumbMap.put(str, thumb_data);
                                    hashCount++;

                                    // When every thumbnail was cached, the counts meet inside this
                                    // loop and the map is saved here, since no download will run
                                    // to do it.
                                    if(hashCount == thumbCount){
                                        Gson gson = new Gson();
                                        String jsonStr = gson.toJson(thumbMap);
                                        sp.putString("ThumbJSON", jsonStr);
                                        sp.apply();
                                    }

                                }else{
                                    loadThumbImage(imageView,str);
                                }
                            }

                            TextView textView = (TextView) layout.findViewById(R.id.homeTelopText);
                            textView.setText(mInformationTextList.get(i));
                            flipperView.addView(layout);
                        }

                        if (mInformationTextList.size() > 1) {
                            // 2つあるときのみ、アニメーションさせます
                            flipperView.setAutoStart(true);
                            // setAutoStart makes the flipper start flipping by itself again when
                            // it is attached to a window.
                            flipperView.startFlipping();
                        } else {
                            // A single page stays still and is not restarted when the view is
                            // reattached.
                            flipperView.setAutoStart(false);
                            flipperView.stopFlipping();
                        }

                        // A tap opens the link of the shown page unless a swipe animation is
                        // running. The displayed child index equals the list position because
                        // pages were added in order. The modulo and bounds check keep the index
                        // inside the link list; for example, child 2 with 3 links stays 2.
                        flipperView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ViewUtils.protect(v);
                                if (isTelopSliding) return;
                                int index = flipperView.getDisplayedChild();
                                Log.d(TAG, "onClick index: " + index);
                                index = index % mInformationLinkList.size();
                                Log.d(TAG, "onClick index: " + index);
                                if (index < 0 || index >= mInformationLinkList.size()) {
                                    return;
                                }
                                String url = mInformationLinkList.get(index);
                                Log.d(TAG, "onClick url: " + url);
                                openLinkFromTelop(url);
                            }
                        });
                    }
                    // Every touch goes to the gesture detector, and its return value decides
                    // whether the event is consumed. The listener is installed after the lists
                    // exist, so onScroll can read their size.
                    flipperView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return telopGesture.onTouchEvent(event);
                        }
                    });
                } catch (JSONException e) {
                    // Malformed JSON is only logged; no error dialog is shown for the ticker.
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * An empty link does nothing, so pages without a link log no analytics. The id for the event
     * comes from the currently displayed child, the same position the click handler used.
     */
    private void openLinkFromTelop(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        int index = flipperView.getDisplayedChild();
        String id = mInformationIdList.get(index);
        //FireBase
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("id", id);
        mAnalytics.logEvent("ksb_telop", bundle);
        tryOpen(url);
    }

    //---------------------------------------------------------------------
    //タブの表示データを取得(ノゾポンテキスト)
    private void loadTabMenuData() {
        // Fetches the Nozopon tab title, URL and in-app flag, at most once every ten minutes,
        // using the time stored under "GetHomeTabDate". A stored 0 means no fetch has happened
        // yet, so the fetch runs.
        final SharedPreferences shardPref = SpAppPref.getPref(CustomApplication.getInstance());
        final SharedPreferences.Editor sp = shardPref.edit();
        Long time1 = shardPref.getLong("GetHomeTabDate", 0);
        // 前回取得から10分以内なら取得しない
        if(time1 != 0) {
            Date DBGetDate = new Date(time1);

            Date nowDate = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(nowDate);
            calendar.add(Calendar.MINUTE, -10);
            Date checkDate = calendar.getTime();
            // Example: last fetch at minute t and a call at t+5 give a check time of t-5; the
            // stored time is after it, so nothing is fetched. At t+11 the check time is t+1 and
            // the fetch runs.
            if (DBGetDate.after(checkDate)) {
                return;
            }
        }

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                try {

                    result = new HttpManager().doGet(SpAppURL.TAB_MENU);

                } catch (IOException e) {
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // A network failure shows the error dialog and stores no time, so the next resume
                // tries again.
                if(result == null) {
                    showServerErrorDialog2();
                    return;
                }
                int index = topPager.getCurrentItem();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The time is committed before the fields are read. getString and getInt throw
                    // for missing keys, so a response missing title, url or in_app still counts as
                    // a fetch: the error dialog shows and the next try waits ten minutes.
                    Date nowDate = new Date();
                    sp.putLong("GetHomeTabDate",nowDate.getTime());
                    sp.commit();

                    sp.putString("NozoponTitle", jsonObject.getString("title"));
                    sp.putString("NozoponUrl", jsonObject.getString("url"));
                    sp.putInt("NozoponInApp", jsonObject.getInt("in_app"));
                    sp.apply();

                    //ノゾポンタイトル割り込み
                    TabLayout.Tab tab = tabLayout.getTabAt(TAB_NUM_NOZOPON);
                    // The title goes into the text1 view of the tab's custom view. If the Nozopon
                    // page is currently shown, it is notified again through selectedFragment after
                    // the new values have been stored.
                    View tabView = tab.getCustomView();

                    if(tabView != null) {
                        TextView tv = tabView.findViewById(android.R.id.text1);

                        if(tv != null) {
                            tv.setText(jsonObject.getString("title"));
                        }
                        if(index == TAB_NUM_NOZOPON) {
                            final String mFragNewsName = makeFragmentName(topPageAdapter,topPager.getId(), TAB_NUM_NOZOPON);
                            TopNozoponFlagment fragNozoponNews = (TopNozoponFlagment) getSupportFragmentManager().findFragmentByTag(mFragNewsName);
                            if(fragNozoponNews != null){
                                fragNozoponNews.selectedFragment();
                            }
                        }
                    }
                } catch (JSONException e) {
                    showServerErrorDialog2();
                    return;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    };

    /**
     * Requests the unread notice count. Once a last-tap time is stored under "TapOshiraseDate", it
     * is appended to the URL. The pattern emits the date, a literal "%20" (a URL-encoded space)
     * and the time, because % and digits are not pattern letters; Locale.US keeps the digits
     * ASCII.
     */
    private void getOshiraseCount() {
        SharedPreferences shardPref = SpAppPref.getPref(this);
        long time = shardPref.getLong("TapOshiraseDate",0);
        String url = SpAppURL.OSHIRASE_COUNT;
        if(time != 0) {
            Date date = new Date(time);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss", Locale.US);
             url = SpAppURL.OSHIRASE_COUNT + sdf.format(date);
        }
        final String linkUrl = url;
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return new HttpManager().doGet(linkUrl);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    return;
                }

                try {
                    JSONObject tempList = new JSONObject(result);
                    int count = tempList.getInt("count");
                    TextView cntTxtView = findViewById(R.id.oshirase_badge);

                    // Zero hides the badge and a count above 99 shows "99+"; anything else,
                    // including a negative count, is shown as it is. So 150 shows "99+" and 7
                    // shows "7".
                    if(count == 0){
                        cntTxtView.setVisibility(View.GONE);
                    }else if(count > 99){
                        cntTxtView.setVisibility(View.VISIBLE);
                        cntTxtView.setText("99+");
                    }else{
                        cntTxtView.setVisibility(View.VISIBLE);
                        cntTxtView.setText(String.valueOf(count));
                    }

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    };

    /**
     * Posts the user id, plus the point user name when one is stored, and shows the returned point
     * as "<point>pt", or "-pt" when the response has no point field.
     */
    private void getUserPoint() {
        final SharedPreferences pref = SpAppPref.getPref(this);
        final String uuid = pref.getString("USER_ID", "");
        final String userName = pref.getString("POINT_USER_NAME", "");
        final Map<String, String> mGetParams = new HashMap<>();
        mGetParams.put("uuid", uuid);
        if (!"".equals(userName)) {
            mGetParams.put("userId", userName);
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return new HttpManager().doPost(SpAppURL.URL_POINT_GET, mGetParams, "UTF-8");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // Results that arrive after the activity has started finishing are dropped, so no
                // view of a closing screen is touched.
                if(result == null ||isFinishing())return;
                JSONObject obj;

                try {
                    obj = new JSONObject(result);
                    String point =obj.optString("point", "-");
                    Button pointBtn = findViewById(R.id.btn_point);
                    pointBtn.setText(point + "pt");
                } catch (JSONException e) {
                    if(DEBUG) {
                        Log.e(TAG,e.getMessage(), e);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void tryOpen(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        if (url.startsWith("in-app://")) {
            if (url.startsWith("in-app://web/")) {
                String openUrl = url.substring(13);
                if (WebViewUtils.handlePdfLink(openUrl, this)) {
                    return;
                }
                final Intent intent = new Intent(MainActivity.this, WebActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", openUrl);
                startActivity(intent);

            } else if (url.startsWith("in-app://home_youtube/")) {
                // 何もしない
            } else if (url.startsWith("in-app://news")) {
                startNews();
            } else if (url.startsWith("in-app://weather")) {
                startWeather();
            } else if (url.startsWith("in-app://viewing")) {
                startViewing();
            } else if (url.startsWith("in-app://movie/")) {
                startMovie();
            } else if (url.startsWith("in-app://message/")) {
                startMessage();
            } else if (url.startsWith("in-app://prize/")) {
                String id = url.substring(15);
                if (id.isEmpty()) {
                    startPrize();
                } else {
                    movePrizePage(id);
                }
            } else if (url.startsWith("in-app://hakkyu/")) {
                startEvent();
            } else if (url.startsWith("in-app://sports/")) {
                startSports();
            } else if (url.startsWith("in-app://disaster/")) {
                startDisaster();
            } else if (url.startsWith("in-app://medical/")) {
                startDoctor();
            } else if (url.startsWith("in-app://shop/")) {
                startShop();
            } else if (url.startsWith("in-app://event/")) {
                startTraffic();
            } else if (url.startsWith("in-app://coupon/")) {
                startCoupon();
            } else if (url.startsWith("in-app://ticket/")) {
                startContact();
            } else if (url.startsWith("in-app://horoscope/")) {
                startHoroscope();
            } else if (url.startsWith("in-app://minnoshi/")) {
                startMinnoshi();
            } else if (url.startsWith("in-app://history/")) {
                startHistory();
            } else if (url.startsWith("in-app://point/")) {
                startPoint();
            } else if (url.startsWith("in-app://information/")) {
                startInformation();
            } else if (url.startsWith("in-app://stamprally/")) {
                startStamprally();
            } else if (url.startsWith("in-app://gacha_top/")) {
                startGachaTop();
            } else if (url.startsWith("in-app://qr_gacha/")) {
                startQrGacha();
            } else if (url.startsWith("in-app://keyword_gacha/")) {
                startKeywordGacha();
            } else if (url.startsWith("in-app://login_gacha/")) {
                startLoginGacha();
            } else if (url.startsWith("in-app://game/")) {
                startGame();
            } else if (url.startsWith("in-app://enquete/")){
                String id = url.substring(17);
                if (!id.isEmpty()) {
                    startChoice(id);
                } else {
                    startChoice();
                }
            } else if (url.startsWith("in-app://enquete_contact/")) {
                startChoiceContact();
            } else if (url.startsWith("in-app://pedometer/")) {
                startStep();
            }
        } else {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivitySafely(intent);
        }
    }


    /**
     * Downloads one thumbnail off the main thread, re-encodes it as a PNG in Base64 and adds it to
     * thumbMap under its name. execute() uses AsyncTask's serial executor, so these downloads run
     * one after another. A failed download still raises the counter, so the save happens once
     * every thumbnail is accounted for; the failed name is absent from the saved map and is
     * downloaded again on the next fetch.
     */
    private void loadThumbImage(ImageView v, String url) {

        new AsyncTask<String,Void,Bitmap>(){

            @Override
            protected Bitmap doInBackground(String... strings) {
                Bitmap bmp;
                try {

                    URL feedUrl = new URL(SpAppURL.INFO_MSG_GET_THUMB + url);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;

                    InputStream is = (InputStream) feedUrl.getContent();
                    bmp = BitmapFactory.decodeStream(is, null, options);

                    is.close();



                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

                if (bmp == null) {
                    return null;
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument has no effect. The stored string is
                // what getTelopData later decodes with Base64.DEFAULT.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] byteArray = baos.toByteArray();
                String encodedString = Base64.encodeToString(byteArray, Base64.DEFAULT);

                thumbMap.put(url,encodedString);
                return bmp;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                // Counted before the finishing check so the total stays consistent. If the
                // activity is finishing, neither the image view nor the saved cache is touched.
                hashCount++;
                if(isFinishing())return;
                if(result != null) {
                    v.setImageBitmap(result);
                }

                // 全サムネイルの処理が終わったら保存する
                if(thumbCount == hashCount){
                    Gson gson = new Gson();
                    String jsonStr = gson.toJson(thumbMap);
                    SharedPreferences pref = getSharedPreferences("ThumbData", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();

                    editor.putString("ThumbJSON", jsonStr);
                    editor.apply();
                }
            }
        }.execute();



    }

    /**
     * Checks a prize for this user. If it was already sent, a message is shown. A non-"0" status
     * opens hook_url in WebActivity when one is given, or else the application form. A "0" or
     * missing status shows a failure message. Example: {"has_sent":"0","status":"1","hook_url":""}
     * opens PrizeFormActivity with the id.
     */
    private void movePrizePage(final String id) {
        final SharedPreferences pref = SpAppPref.getPref(this);
        final String uuid = pref.getString("USER_ID", "");
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    StringBuilder builder = new StringBuilder(SpAppURL.PRIZE_CHECK);
                    builder.append("?id=");
                    builder.append(id);
                    builder.append("&uuid=");
                    builder.append(uuid);
                    return new HttpManager().doGet(builder.toString());
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (result == null) {
                    createServerErrorDialog2().show();
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    if ("1".equals(json.optString("has_sent", "0"))) {
                        // The message reads "already applied".
                        showMessageDialog("既に応募済みです");
                        return;
                    }
                    if (!"0".equals(json.optString("status", "0"))) {
                        String hook_url = json.optString("hook_url", "");
                        if(!hook_url.equals("")){
                            final Intent intent = new Intent(MainActivity.this, WebActivity.class);
                            intent.putExtra("INTENT_ACTION_EXTRA_URL", hook_url);
                            startActivity(intent);
                            return;
                        }

                        Intent intent = new Intent(MainActivity.this, PrizeFormActivity.class);
                        intent.putExtra("INTENT_ACTION_EXTRA_ID", id);
                        startActivity(intent);
                    } else {
                        // The message reads "failed to get the application information".
                        showMessageDialog("応募情報の取得に失敗しました");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    createServerErrorDialog2().show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }




    // サイドメニューイベント
    private void setPlayMenuEvent() {
        (findViewById(R.id.slidingmenu_pedometer)).setOnClickListener(new View.OnClickListener() {
            // Each item logs its analytics event and opens its screen. The menu itself is not
            // closed here, so it is still shown when the user comes back.
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_pedometer", bundle);

                startStep();
            }
        });
        (findViewById(R.id.slidingmenu_coupon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_coupon", bundle);

                startCoupon();
            }
        });
        (findViewById(R.id.slidingmenu_stamprally)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_stamprally", bundle);

                startStamprally();
            }
        });
        (findViewById(R.id.slidingmenu_horoscope)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_horoscope", bundle);

                startHoroscope();
            }
        });
        (findViewById(R.id.slidingmenu_gacha)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_gacha", bundle);

                startGachaTop();
            }
        });
        (findViewById(R.id.slidingmenu_game)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_game", bundle);

                startGame();
            }
        });
    }

    /**
     * Items of the left menu. Each logs an event and opens its screen without closing the menu.
     */
    private void setLeftMenuEvent() {
        (findViewById(R.id.slidingmenu_point_item)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_point_use", bundle);

                // The shop URL carries the user id and, when one is stored, the URL-encoded point
                // user name; a name "a b" becomes "&user_name=a%20b".
                SharedPreferences pref = SpAppPref.getPref(MainActivity.this);

                final Intent intent = new Intent(MainActivity.this, WebPointActivity.class);
                StringBuilder builder = new StringBuilder(SpAppURL.URL_POINT_SHOP_PAGE);
                builder.append("?uuid=");
                builder.append(pref.getString("USER_ID", ""));
                String userName = pref.getString("POINT_USER_NAME", "");
                if (!"".equals(userName)) {
                    builder.append("&user_name=");
                    builder.append(Uri.encode(userName));
                }
                intent.putExtra("INTENT_ACTION_EXTRA_URL", builder.toString());
                startActivity(intent);
            }
        });
        (findViewById(R.id.slidingmenu_prize)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_apply", bundle);

                startPrize();
            }
        });
        (findViewById(R.id.slidingmenu_question)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_question", bundle);

                startChoice();
            }
        });
        (findViewById(R.id.slidingmenu_message)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_message", bundle);

                startMessage();
            }
        });
        (findViewById(R.id.slidingmenu_contribution)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_movie_post", bundle);

                startMovie();
            }
        });
    }

    /**
     * Items of the right menu, following the same pattern of logging an event and then calling a
     * start* method.
     */
    private void setRightMenuEvent() {
        (findViewById(R.id.slidingmenu_event)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_event", bundle);

                startEvent();
            }
        });
        (findViewById(R.id.slidingmenu_sports)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_sports", bundle);

                startSports();
            }
        });
        (findViewById(R.id.slidingmenu_disaster)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_disaster", bundle);

                startDisaster();
            }
        });
        (findViewById(R.id.slidingmenu_doctor)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_medical", bundle);

                startDoctor();
            }
        });
        (findViewById(R.id.slidingmenu_gourmet)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_shop", bundle);

                startShop();
            }
        });
        (findViewById(R.id.slidingmenu_traffic)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.protect(v);

                Bundle bundle = new Bundle();
                mAnalytics.logEvent("ksb_traffic", bundle);

                startTraffic();
            }
        });
    }

    /**
     * Launches the intent and logs instead of crashing when no activity can handle it. It returns
     * false in every case, so the result does not tell whether the launch worked.
     */
    boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sends the daily step count at each start when the step sensor is not marked unavailable
     * (default true) and the user has turned the feature on (default false).
     */
    @Override
    protected void onStart() {
        super.onStart();

        SharedPreferences pref = SpAppPref.getPref(this);
        boolean isAvailable = pref.getBoolean("sp.stepsensor.available", true);
        boolean userAvailable = pref.getBoolean("sp.stepsensor.user.available", false);
        if (isAvailable && userAvailable) {
            new HttpTaskSendDailyStep(getApplicationContext(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final SharedPreferences shardPref= SpAppPref.getPref(this);
        // Logs the first-setting event once; after that the stored "1" makes every later resume
        // skip it.
        String log = shardPref.getString("HAS_FIRST_LOG","");
        if(!log.equals("1")){
            Bundle bundle = new Bundle();
            mAnalytics.logEvent("ksb_first_setting", bundle);

            SharedPreferences.Editor editor = shardPref.edit();
            editor.putString("HAS_FIRST_LOG","1");
            editor.apply();
        }

        // The first resume follows onCreate, which already fetched the ticker, so only later
        // resumes refetch it. The tab title is therefore first requested on the second resume.
        if(!firstSetInfo){
            getTelopData(false);
            loadTabMenuData();
        }else{
            firstSetInfo = false;
        }
        // The badge count and point total are refreshed on every resume.
        getOshiraseCount();
        getUserPoint();

        // A new emergency check thread starts on every resume. Right after WebSpecialActivity was
        // opened, checkSpecific is false for one run and the flag is cleared.
        Thread emergeThread = null;
        if (mOpenedSpecific) {
            mOpenedSpecific = false;
            emergeThread = getEmergencyEventThread(false);
        } else {
            emergeThread = getEmergencyEventThread();
        }
        emergeThread.start();

        // Until the first window focus has notified the page, onResume leaves that to
        // onWindowFocusChanged.
        if(!firstDisp) {
            int index = topPager.getCurrentItem();
            changeHomeSlide(index, false);
        }

        //バージョンアップ確認
        new AsyncTask<Void, Void, String>(){
            // A network failure, a missing required_version (read as -1) or malformed JSON shows
            // the error dialog.
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return new HttpManager().doGet(SpAppURL.VERSION_INFO);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final String result) {
                if(result == null) {
                    showServerErrorDialog2();
                    return;
                }
                try {
                    JSONObject jsonArr = new JSONObject(result);
                    int build = jsonArr.optInt("required_version", -1);
                    if (build < 0) {
                        showServerErrorDialog2();
                        return;
                    }
                    int versionCode = AppVersion.getVersionCode(getApplication());
                    // Example: installed version code 40 and required 41 show the update dialog; a
                    // required 40 shows nothing.
                    if(versionCode < build) {
                        String update_url = JSONUtils.optString(jsonArr, "update_url", "");

                        String title_tmp = JSONUtils.optString(jsonArr, "title", null);
                        String message_tmp = JSONUtils.optString(jsonArr, "message", null);
                        String btn_text_tmp = JSONUtils.optString(jsonArr, "btn_text", null);
                        showUpdateAnnounce(update_url, title_tmp, message_tmp, btn_text_tmp);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    showServerErrorDialog2();

                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    /**
     * Shows a dialog with one OK button. The empty listener is enough, because pressing the button
     * dismisses the dialog.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Returns the dialog without showing it and without checking isFinishing; movePrizePage
     * performs that check before calling it.
     */
    private AlertDialog createServerErrorDialog2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_network_ng_2);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder.create();
    }

    /**
     * Skipped when the activity is finishing, so no dialog is shown on a closing window.
     */
    void showServerErrorDialog2() {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_network_ng_2);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Looks up the saved news link code in AppModel.NEWS_LINK_CODE_LIST in reverse: the key whose
     * value equals the code becomes the area parameter. If several keys match, the last one
     * iterated wins; if none does, the area is empty.
     */
    void startNews() {
        SharedPreferences shardPref = SpAppPref.getPref(this);

        String newsLink = shardPref.getString("NEWS_LINK", "0");
        String keyVal = "";
        for (Map.Entry<String, String> param :  AppModel.NEWS_LINK_CODE_LIST.entrySet()) {
            if (param.getValue().equals(newsLink)) {
                keyVal = param.getKey();
            }
        }

        String tempStr = SpAppURL.URL_FOR_APP + "news.php?area=" + keyVal;

        Log.d(TAG,"リンク先設定：" + tempStr);

        String host = Uri.parse(tempStr).getHost();

        mAnalytics.logEvent("ksb_news_list", new Bundle());

        // The link goes to WebNewsActivity only when its host is one of the two listed domains or
        // under one of them. Any other host opens nothing. A URL without a host goes to the system
        // viewer.
        if (host != null) {
            if (WebViewUtils.isHostOf(host, SpAppURL.DOMAIN) || WebViewUtils.isHostOf(host, "radio-partner.example")) {
                final Intent intent = new Intent(MainActivity.this, WebNewsActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", tempStr);
                startActivity(intent);
            }
        } else {
            Uri uri = Uri.parse(tempStr);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    void startMovie() {
        final Intent intent = new Intent(MainActivity.this, ContributionProgramActivity.class);
        startActivity(intent);
    }

    void startMessage() {
        final Intent intent = new Intent(MainActivity.this, MessageProgramActivity.class);
        startActivity(intent);
    }

    void startPrize() {
        final Intent intent = new Intent(MainActivity.this, WebPrizeListActivity.class);
        startActivity(intent);
    }

    void startViewing() {

    }

    /**
     * The sports, disaster, doctor, shop, event and minnoshi entries each open WebActivity with a
     * fixed URL constant.
     */
    void startSports() {
        final Intent intent = new Intent(MainActivity.this, WebActivity.class);
        String link = SpAppURL.SPORTS;
        intent.putExtra("INTENT_ACTION_EXTRA_URL", link);
        startActivity(intent);
    }

    void startDisaster() {
        final Intent intent = new Intent(MainActivity.this, WebActivity.class);
        String link = SpAppURL.BOUSAI;
        intent.putExtra("INTENT_ACTION_EXTRA_URL", link);
        startActivity(intent);
    }

    void startDoctor() {
        final Intent intent = new Intent(MainActivity.this, WebActivity.class);
        String link = SpAppURL.DOCTOR;
        intent.putExtra("INTENT_ACTION_EXTRA_URL", link);
        startActivity(intent);
    }

    void startShop() {
        final Intent intent = new Intent(MainActivity.this, WebActivity.class);
        String link = SpAppURL.LOCAL_FOOD;
        intent.putExtra("INTENT_ACTION_EXTRA_URL", link);
        startActivity(intent);
    }

    void startEvent() {
        final Intent intent = new Intent(MainActivity.this, WebActivity.class);
        String link = SpAppURL.EVENT;
        intent.putExtra("INTENT_ACTION_EXTRA_URL", link);
        startActivity(intent);
    }

    void startTraffic() {
        final Intent intent = new Intent(MainActivity.this, WebTrafficActivity.class);
        startActivity(intent);
    }


    void startMinnoshi() {
        final Intent intent = new Intent(MainActivity.this, WebActivity.class);
        String link = SpAppURL.MINNOSHI;
        intent.putExtra("INTENT_ACTION_EXTRA_URL", link);
        startActivity(intent);
    }

    /**
     * Appends the saved push city code, or a fixed default code when none is stored, to the
     * weather detail URL.
     */
    void startWeather() {
        final Intent intent = new Intent(MainActivity.this, WebActivity.class);
        final SharedPreferences shardPref = SpAppPref.getPref(this);

        String str = shardPref.getString("PUSH_CITY_CODE","3310000");
        String link = SpAppURL.WEATHER_DETAIL + str;
        intent.putExtra("INTENT_ACTION_EXTRA_URL", link);
        startActivity(intent);
    }

    /**
     * Opens the same history screen as the notice icon, but on its "push" tab.
     */
    void startHistory() {
        Intent intent = new Intent(MainActivity.this, NotificationHistoryActivity.class);
        intent.putExtra("tab", "push");
        startActivity(intent);
    }

    /**
     * Opens the same history screen on its "info" tab, the tab the notice icon uses.
     */
    void startInformation() {
        Intent intent = new Intent(MainActivity.this, NotificationHistoryActivity.class);
        intent.putExtra("tab", "info");
        startActivity(intent);
    }

    /**
     * WebStamprallyActivity receives its URL under the key "url", not "INTENT_ACTION_EXTRA_URL".
     */
    void startStamprally() {
        String url = SpAppURL.URL_STAMPRALLY_TOP;
        Intent intent = new Intent(MainActivity.this, WebStamprallyActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * The lottery list URL ends with the user id, or with nothing when no id is stored.
     */
    void startContact() {
        final SharedPreferences pref = SpAppPref.getPref(this);
        String url = SpAppURL.PRIZE_LOTTERY_LIST + pref.getString("USER_ID", "");
        final Intent intent = new Intent(MainActivity.this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
        startActivity(intent);
    }

    /**
     * The coupon top URL ends with the user id; WebCouponActivity reads it from
     * "INTENT_ACTION_EXTRA_URL".
     */
    void startCoupon() {
        final SharedPreferences pref = SpAppPref.getPref(this);
        String uuid = pref.getString("USER_ID", "");
        String url = SpAppURL.COUPON_TOP + uuid;
        Intent intent = new Intent(MainActivity.this, WebCouponActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
        startActivity(intent);
    }

    void startHoroscope() {
        final SharedPreferences pref = SpAppPref.getPref(this);
        String link = SpAppURL.HOROSCOPE + pref.getString("CONSTELLATION_CODE", "");

        final Intent intent = new Intent(MainActivity.this, WebActivity.class);
        intent.putExtra("INTENT_ACTION_EXTRA_URL", link);
        startActivity(intent);
    }

    /**
     * Example: uuid "u1" and name "a b" give "?uuid=u1&user_name=a%20b"; when no name is stored,
     * only the uuid is sent.
     */
    void startPoint() {
        Intent intent = new Intent(MainActivity.this, WebPointActivity.class);
        SharedPreferences pref = SpAppPref.getPref(this);
        final String uuid = pref.getString("USER_ID", "");
        final String userName = pref.getString("POINT_USER_NAME", "");
        String url = SpAppURL.URL_POINT_USER_PAGE + "?uuid=" + uuid;
        if (!"".equals(userName)) {
            url += "&user_name=" + Uri.encode(userName);
        }
        intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
        startActivity(intent);
    }

    /**
     * The user id follows the constant directly, and user_name is appended even when no name is
     * stored, as an empty value. WebGachaActivity reads the key "url".
     */
    void startGachaTop() {
        Intent intent = new Intent(MainActivity.this, WebGachaActivity.class);
        SharedPreferences pref = SpAppPref.getPref(this);
        intent.putExtra("url", SpAppURL.URL_GACHA_TOP + pref.getString("USER_ID", "") + "&user_name=" + Uri.encode(pref.getString("POINT_USER_NAME", "")));
        startActivity(intent);
    }

    void startQrGacha() {
        Intent intent = new Intent(MainActivity.this, QrGachaActivity.class);
        startActivity(intent);
    }

    void startKeywordGacha() {
        Intent intent = new Intent(MainActivity.this, WebGachaActivity.class);
        SharedPreferences pref = SpAppPref.getPref(this);
        intent.putExtra("url", SpAppURL.URL_GACHA_INPUT_CODE + pref.getString("USER_ID", "") + "&user_name=" + Uri.encode(pref.getString("POINT_USER_NAME", "")));
        startActivity(intent);
    }

    void startLoginGacha() {
        Intent intent = new Intent(MainActivity.this, WebGachaActivity.class);
        SharedPreferences pref = SpAppPref.getPref(this);
        intent.putExtra("url", SpAppURL.URL_LOGIN_GACHA + pref.getString("USER_ID", "") + "&user_name=" + Uri.encode(pref.getString("POINT_USER_NAME", "")));
        startActivity(intent);
    }

    void startGame() {
        Intent intent = new Intent(MainActivity.this, WebActivity.class);
        SharedPreferences pref = SpAppPref.getPref(this);
        final String uuid = pref.getString("USER_ID", "");
        final String userName = pref.getString("POINT_USER_NAME", "");
        StringBuilder builder = new StringBuilder(SpAppURL.URL_KSB_GAME);
        builder.append("?uuid=");
        builder.append(uuid);
        if (!"".equals(userName)) {
            builder.append("&user_name=");
            builder.append(Uri.encode(userName));
        }
        intent.putExtra("INTENT_ACTION_EXTRA_URL", builder.toString());
        startActivity(intent);
    }


    void startChoice() {
        final Intent intent = new Intent(MainActivity.this, WebChoiceActivity.class);
        String link = SpAppURL.CHOICE_LIST + SpAppPref.getPref(this).getString("USER_ID", "");
        intent.putExtra("INTENT_ACTION_EXTRA_URL", link);
        startActivity(intent);
    }

    /**
     * CHOICE_PARENT is a format string that takes the enquete id first and the user id second.
     */
    void startChoice(String id) {
        final Intent intent = new Intent(MainActivity.this, WebChoiceActivity.class);
        String link = String.format(SpAppURL.CHOICE_PARENT, id, SpAppPref.getPref(this).getString("USER_ID", ""));
        intent.putExtra("INTENT_ACTION_EXTRA_URL", link);
        startActivity(intent);
    }

    void startChoiceContact() {
        final Intent intent = new Intent(MainActivity.this, WebChoiceActivity.class);
        String link = SpAppURL.CHOICE_CONTACT + SpAppPref.getPref(this).getString("USER_ID", "");
        intent.putExtra("INTENT_ACTION_EXTRA_URL", link);
        startActivity(intent);
    }

    /**
     * Builds the same uuid and user_name query as startPoint, but WebHosuuActivity receives it
     * under the key "url".
     */
    void startStep() {
        final Intent intent = new Intent(MainActivity.this, WebHosuuActivity.class);
        final SharedPreferences pref = SpAppPref.getPref(this);
        final String uuid = pref.getString("USER_ID", "");
        final String userName = pref.getString("POINT_USER_NAME", "");
        StringBuilder builder = new StringBuilder(SpAppURL.URL_STEP_PAGE);
        builder.append("?uuid=");
        builder.append(uuid);
        if (!"".equals(userName)) {
            builder.append("&user_name=");
            builder.append(Uri.encode(userName));
        }
        intent.putExtra("url", builder.toString());
        startActivity(intent);
    }

    private void showUpdateAnnounce(final String update_url, String titleArg,String messageArg,String buttonArg){

        // Null fields from the server fall back to fixed Japanese texts: an "update notice" title,
        // a message asking the user to update, and "OK".
        String title_tmp = titleArg == null ? "アップデートのお知らせ" : titleArg;
        String message_tmp = messageArg == null ? "最新バージョンのアプリが公開されています。アプリをアップデートしてください。" : messageArg;
        String btn_text_tmp = buttonArg == null ? "OK" : buttonArg;


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title_tmp);
        // The dialog cannot be cancelled. Its button opens update_url when it is non-empty and
        // then finishes the activity in either case.
        builder.setCancelable(false);
        builder.setMessage(message_tmp);
        builder.setPositiveButton(btn_text_tmp, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(!update_url.equals("")) {
                    Uri uri = Uri.parse(update_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivitySafely(intent);
                }
                finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The normal check, with checkSpecific true.
     */
    private Thread getEmergencyEventThread() {
        return getEmergencyEventThread(true);
    }

    /**
     * Wraps an EmergencyEventSwitch, a Runnable given a Handler created on the calling thread, in
     * a new thread for onResume to start. setEmergeButton posts its view changes to
     * mEmergeButtonHandler, and an empty url or title hides the banner. Both the banner tap and
     * onOpen mark mOpenedSpecific before opening WebSpecialActivity. onThrough does nothing.
     */
    private Thread getEmergencyEventThread(boolean checkSpecific) {
        EmergencyEventSwitch emergencyEventSwitch = new EmergencyEventSwitch(new Handler(), checkSpecific) {
            @Override
            protected void setEmergeButton(final String url, final String title) {
                // ボタン表示
                mEmergeButtonHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ("".equals(url) || "".equals(title)) {
                            mEmergeTextButton.setVisibility(View.GONE);
                            return;
                        }

                        mEmergeTextButton.setVisibility(View.VISIBLE);
                        mEmergeTextButton.setText(title);
                        mEmergeTextButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Intent intent = new Intent(MainActivity.this, WebSpecialActivity.class);
                                intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                                // webviewから戻る時にspecificを開かないように。
                                setSpecificOpened();
                                startActivity(intent);
                            }
                        });
                    }
                });
            }

            @Override
            protected void onOpen(String url) {
                final Intent intent = new Intent(MainActivity.this, WebSpecialActivity.class);
                intent.putExtra("INTENT_ACTION_EXTRA_URL", url);
                // webviewから戻る時にspecificを開かないように。
                setSpecificOpened();
                startActivity(intent);
            }

            @Override
            protected SharedPreferences sharedPreferences() {
                return SpAppPref.getPref(MainActivity.this);
            }

            @Override
            protected void onThrough(Integer hide, String message) {
            }
        };
        return new Thread(emergencyEventSwitch);
    }

    /**
     * Read and cleared by the next onResume.
     */
    void setSpecificOpened() {
        mOpenedSpecific = true;
    }
}
