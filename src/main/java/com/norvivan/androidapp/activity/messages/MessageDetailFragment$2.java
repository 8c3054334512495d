/*
 * Keeps the fragment's send button icon in step with the message field. A non-empty field shows
 * the send icon. An emptied field shows the attachment icon only when attachable is set, and
 * otherwise leaves the icon unchanged.
 */
package com.norvivan.androidapp.activity.messages;

import android.text.Editable;
import android.text.TextWatcher;

import com.norvivan.androidapp.R;

class MessageDetailFragment$2 implements TextWatcher {
    public final MessageDetailFragment this$0;

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        if (!editable.toString().isEmpty()) {
            this.this$0.doneIB.setImageResource(R.drawable.ic_send_white_24dp);
        } else if (this.this$0.attachable) {
            this.this$0.doneIB.setImageResource(R.drawable.ic_note_add_white_24dp);
        }
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public MessageDetailFragment$2(MessageDetailFragment messageDetailFragment) {
        this.this$0 = messageDetailFragment;
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // This runs while the field still holds its old text, so it fires when typing into an
        // empty field. It switches to send_enabled before afterTextChanged sets the final icon.
        if (this.this$0.messageET.getText().toString().isEmpty()) {
            this.this$0.doneIB.setImageResource(R.drawable.send_enabled);
        }
    }
}
