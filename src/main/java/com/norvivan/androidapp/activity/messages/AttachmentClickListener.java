package com.norvivan.androidapp.activity.messages;

import android.content.DialogInterface;

import com.norvivan.androidapp.models.Attachment;

public final class AttachmentClickListener implements DialogInterface.OnClickListener {

    public final AbstractFileSelectorDialogFragment fragment;
    public final Attachment attachment;
    public final int kind;


    public AttachmentClickListener(AbstractFileSelectorDialogFragment fragment,Attachment attachment, int kind){
        this.kind = kind;
        this.fragment = fragment;
        this.attachment = attachment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                AbstractANEEditFragment attaEditFragment = ((AbstractANEEditFragment) fragment);
                AbstractANEEditFragment.Action editAction = attaEditFragment.new Action(attachment.id);
                editAction.execute("https://app.alarm-service.example/api/v2/attachments/" + attachment.id +attaEditFragment.bestandsdaten.getUCR());
                break;
            case 1:
            default:
                AlarmDetailEditFragment alarmAttaEditFragment = ((AlarmDetailEditFragment) fragment);
                AlarmDetailEditFragment.Action alarmEditAction = alarmAttaEditFragment.new Action(attachment.id);
                alarmEditAction.execute("https://app.alarm-service.example/api/v2/attachments/" + attachment.id +alarmAttaEditFragment.bestandsdaten.getUCR());
                break;
        }
    }
}
