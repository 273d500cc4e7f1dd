/*
 * Application subclass that stores itself in a static field and builds the single AppModel in
 * onCreate, so getInstance and getModel return null before onCreate runs. It also holds a launched
 * flag, false until setLaunchedApp changes it.
 */
package jp.co.taltaza.parkksbapp;

import android.app.Application;

public class CustomApplication extends Application {

    /* for DEBUG and LOG */
    @SuppressWarnings("unused")
    static final boolean DEBUG = false;
    @SuppressWarnings("unused")
    static final String TAG = "CustomApplication";

    private AppModel mModel;
    private Boolean launched_App = false;
    private static CustomApplication instance;

    public static CustomApplication getInstance() {
        return instance;
    }

    public AppModel getModel() {
        return mModel;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mModel = new AppModel(this);
    }

    public void setLaunchedApp( Boolean boo ){
        launched_App = boo;
    }

    public Boolean getLaunched_App(){ return launched_App; }

}
