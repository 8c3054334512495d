package com.norvivan.androidapp;

public final class BuildConfig {
}
