package com.obdaro.android.mln.app.injection;

public class AdModule {
}
