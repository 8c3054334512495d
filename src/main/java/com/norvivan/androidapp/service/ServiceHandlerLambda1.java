package com.norvivan.androidapp.service;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.google.android.material.sidesheet.SideSheetBehavior;

import io.sentry.Breadcrumb;
import io.sentry.IScope;
import io.sentry.ScopeCallback;
import io.sentry.SentryLevel;

// 0 and 1: server error breadcrumb
// 2: SideSheet state command
public final class ServiceHandlerLambda1 implements ScopeCallback, AccessibilityViewCommand {
    public final int kind;
    public final Object target;
    public final int code;

    public ServiceHandlerLambda1(SideSheetBehavior sideSheetBehavior, int state){
        this.kind = 2;
        this.target = sideSheetBehavior;
        this.code = state;
    }

    @Override
    public boolean perform(View view) {
        ((SideSheetBehavior) this.target).setState(code);
        return true;
    }

    @Override
    public void run(IScope scope) {
        String message = (String) target;
        switch (kind){
            case 0:
                Breadcrumb breadcrumb = new Breadcrumb();
                breadcrumb.setCategory("server_error");
                breadcrumb.setData(code, "responseCode");
                breadcrumb.setMessage(message);
                breadcrumb.setLevel(SentryLevel.ERROR);
                scope.addBreadcrumb(breadcrumb);
                return;
            default:
                Breadcrumb breadcrumb2 = new Breadcrumb();
                breadcrumb2.setCategory("server_error");
                breadcrumb2.setData(code, "responseCode");
                breadcrumb2.setMessage(message);
                breadcrumb2.setLevel(SentryLevel.ERROR);
                scope.addBreadcrumb(breadcrumb2);
                return;

        }
    }

    public ServiceHandlerLambda1(String message, int responseCode, int kind){
        this.kind = kind;
        this.code = responseCode;
        this.target = message;
    }
}
