package jp.co.soltalix.android.nano;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
