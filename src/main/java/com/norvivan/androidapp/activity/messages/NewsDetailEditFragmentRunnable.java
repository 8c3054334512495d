/*
 * Submits the fragment's news through MainActivity.actionCall with the body fixed at construction,
 * and classId picks the request. Ids 0 and 1 target one item by mNewsID and pass 3; id 2 and the
 * default target the collection and pass 2. Ids 0 and 2 also send fragment.files and a news id
 * (mNewsID or 0). Id 1 reports MESSAGEEDIT and the others NEWSCREATE. Fragment fields are read
 * when run executes, not at construction.
 */
package com.norvivan.androidapp.activity.messages;

import com.norvivan.androidapp.activity.MainActivity;

import java.util.ArrayList;

public final class NewsDetailEditFragmentRunnable implements Runnable{
 private final int classId;
 private final MainActivity activity;
 private final String body;
 private final NewsDetailEditFragment fragment;

 public NewsDetailEditFragmentRunnable(final NewsDetailEditFragment fragment, final MainActivity activity, final String body, final int classId){
  super();
  this.classId = classId;
  this.fragment = fragment;
  this.activity = activity;
  this.body = body;
 }

 @Override public final void run() {
  MainActivity.FragmentEnum fragmentEnum;
  MainActivity mainActivity;
  String body;
  String url;
  StringBuilder builder;
  ArrayList arrayList;
  switch (classId) {
   case 0:
    builder = new StringBuilder();
    // The item id becomes the last path segment and mUcr the ucr query value, so id 42 and ucr 7
    // end the URL in news/42?ucr=7.
    builder.append("https://app.alerting.example/api/v2/news/");
    builder.append(this.fragment.mNewsID);
    builder.append("?ucr=");
    builder.append(this.fragment.mUcr);
    url = builder.toString();
    arrayList = this.fragment.files;
    int newsId = this.fragment.mNewsID;
    mainActivity =  activity;

    body = this.body;
    fragmentEnum = MainActivity.FragmentEnum.NEWSCREATE;
    mainActivity.actionCall(url, 3, body, 0, fragmentEnum, arrayList, newsId);
    return;
   case 1:
    builder = new StringBuilder();
    builder.append("https://app.alerting.example/api/v2/news/");
    builder.append(this.fragment.mNewsID);
    builder.append("?ucr=");
    builder.append(this.fragment.mUcr);
    url = builder.toString();

   // Uses the shorter actionCall form, which sends no files or news id.
   activity.actionCall(url, 3, this.body, 0, MainActivity.FragmentEnum.MESSAGEEDIT);
   return;
   case 2:
    builder = new StringBuilder();
    // A create request carries no id in the path, and 0 is passed as the news id.
    builder.append("https://app.alerting.example/api/v2/news?ucr=");
    builder.append(this.fragment.mUcr);
    url = builder.toString();
    arrayList = this.fragment.files;
    activity.actionCall(url, 2, this.body, 0, MainActivity.FragmentEnum.NEWSCREATE, arrayList,0);
    break;
   default:
    builder = new StringBuilder();
    builder.append("https://app.alerting.example/api/v2/news?ucr=");
    builder.append(this.fragment.mUcr);
    url = builder.toString();
    body = this.body;
    mainActivity = activity;
    fragmentEnum = MainActivity.FragmentEnum.NEWSCREATE;
    mainActivity.actionCall(url, 2, body, 0, fragmentEnum);
  }

 }
}
