/*
 * Adds one error-level breadcrumb in category server_error, with the response code as data and the
 * message as text, to whatever Sentry scope it is run against.
 */
package com.norvivan.androidapp.service;

import io.sentry.Breadcrumb;
import io.sentry.IScope;
import io.sentry.ScopeCallback;
import io.sentry.SentryLevel;

// 0 and 1: server error breadcrumb
public final class ServiceHandlerLambda1 implements ScopeCallback {
    /**
     * Value 0 and every other value produce the same breadcrumb, so kind does not change the
     * result.
     */
    public final int kind;
    public final Object target;
    public final int code;

    @Override
    public void run(IScope scope) {
        // The cast holds because the only constructor stores a String here.
        String message = (String) target;
        switch (kind){
            case 0:
                Breadcrumb breadcrumb = new Breadcrumb();
                breadcrumb.setCategory("server_error");
                breadcrumb.setData("responseCode", code);
                breadcrumb.setMessage(message);
                breadcrumb.setLevel(SentryLevel.ERROR);
                scope.addBreadcrumb(breadcrumb);
                return;
            default:
                Breadcrumb breadcrumb2 = new Breadcrumb();
                breadcrumb2.setCategory("server_error");
                breadcrumb2.setData("responseCode", code);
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
