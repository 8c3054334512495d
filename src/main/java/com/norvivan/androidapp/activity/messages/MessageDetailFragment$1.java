/*
 * Forwards the system back press to the fragment's onBackPressed; the boolean given at
 * construction sets whether the callback starts enabled.
 */
package com.norvivan.androidapp.activity.messages;

import androidx.activity.OnBackPressedCallback;

class MessageDetailFragment$1 extends OnBackPressedCallback {
    public final MessageDetailFragment this$0;

    public MessageDetailFragment$1(MessageDetailFragment messageDetailFragment, boolean z) {
        super(z);
        this.this$0 = messageDetailFragment;
    }

    @Override // androidx.activity.OnBackPressedCallback
    public final void handleOnBackPressed() {
        this.this$0.onBackPressed();
    }
}
