/*
 * Holds the news list of one user-cluster relation together with its count of unread items. The
 * first constructor walks the server's id list and builds each item from the embedded JSON when
 * present, or from Bestandsdaten otherwise. It then hands the ids and embedded objects back to
 * Bestandsdaten. The second constructor loads every id from Bestandsdaten alone. Afterwards the
 * list is edited in place: appendNews puts a new item at the front and raises the unread count,
 * replaceItem swaps items by id, and filter and getNews read the list while skipping the null
 * slots that failed loads leave behind.
 */
package com.norvivan.androidapp.models;

import android.util.Log;

import com.norvivan.androidapp.Bestandsdaten;
import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Newsobject {

    public int ucr;
    /**
     * Counted while building and raised by appendNews; replaceItem does not adjust it.
     */
    public int unread;
    /**
     * May be null after the second or the no-argument constructor, and may hold null slots where
     * an item failed to load.
     */
    public Newsitem[] newsitems;

    /**
     * builds the news from the given ids, using the embedded objects where present and the local database otherwise
     */
    public Newsobject(JSONArray itemIds, JSONObject localEmbedded, int ucr, Bestandsdaten bestandsdaten) {
        this.ucr = ucr;
        this.unread = 0;

        if (itemIds.length() > 0) {
            this.newsitems = new Newsitem[itemIds.length()];
            boolean faultyData = false;
            // same_id_array keeps every id in server order, while sorted_local_array collects only
            // the embedded objects, packed to the front in the order met, with trailing slots
            // null. For ids [5, 7, 9] with "7" and "9" embedded, they become [5, 7, 9] and [obj7,
            // obj9].
            int[] same_id_array = new int[itemIds.length()];
            JSONObject[] sorted_local_array = new JSONObject[localEmbedded.length()];
            int object_counter = 0;
            for (int i = 0; i < itemIds.length(); i++) {
                try {
                    // getString also accepts a numeric entry and returns its text form, which
                    // matches the JSON keys; getInt fails for a non-numeric id, and the catch
                    // counts that as faulty data.
                    String id_str = itemIds.getString(i);
                    same_id_array[i] = itemIds.getInt(i);
                    if (localEmbedded.has(id_str)) {
                        JSONObject jsonObject1 = localEmbedded.getJSONObject(id_str);
                        if (jsonObject1 != null) {
                            this.newsitems[i] = new Newsitem(jsonObject1);
                            // A repeated embedded id takes another slot; once the slots run out
                            // the store throws, and the catch records faulty data for that item.
                            sorted_local_array[object_counter++] = jsonObject1;
                        } else {
                            Logger.log("models.Newsobject", Log.ERROR, same_id_array[i] + " jsonObject1 == null " + id_str + " " + localEmbedded.toString());
                            this.newsitems[i] = new Newsitem(bestandsdaten.getItemObject(Bestandsdaten.Itemtype.NEWS, same_id_array[i], ucr));
                            sorted_local_array[object_counter++] = null;
                        }
                        if (this.newsitems[i] == null) {
                            Logger.log("models.Newsobject", Log.ERROR, "could not retrieve newsitem");
                        } else if (this.newsitems[i].unread) {
                            this.unread++;
                        }
                    } else {
                        this.newsitems[i] = new Newsitem(bestandsdaten.getItemObject(Bestandsdaten.Itemtype.NEWS, same_id_array[i], ucr));
                        if (newsitems[i] != null) {
                            if (newsitems[i].unread) {
                                unread++;
                            }
                        } else {
                            Logger.log("models.Newsobject", Log.ERROR, "in db not found: " + same_id_array[i]);
                            bestandsdaten.faultyData();

                        }
                    }
                } catch (Exception e) {
                    Logger.log("models.Newsobject", Log.ERROR, "2-1: " + e);
                    // The failed item's slot stays null, and Bestandsdaten is told about faulty
                    // data only once, after the loop.
                    faultyData = true;
                }
            }
            if (faultyData) {
                bestandsdaten.faultyData();
            }
            // Runs even when some items failed, passing the full id list together with the
            // embedded objects.
            bestandsdaten.updateItems(Bestandsdaten.Itemtype.NEWS, same_id_array, sorted_local_array, ucr);
        } else {
            // An empty id list leaves an empty array with unread at 0 and skips the Bestandsdaten
            // update.
            Logger.log("models.Newsobject", Log.ERROR, "no newsitems!");
            this.newsitems = new Newsitem[0];
        }
    }

    /**
     * builds the news from the given ids, loading every item from the local database
     */
    public Newsobject(JSONArray jsonArray, int ucr, Bestandsdaten bestandsdaten) {
        this.ucr = ucr;
        this.unread = 0;
        // A null or empty array leaves newsitems null, not empty; filter and getNews check for
        // that.
        if (jsonArray != null && jsonArray.length() > 0) {
            this.newsitems = new Newsitem[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    this.newsitems[i] = new Newsitem(bestandsdaten.getItemObject(Bestandsdaten.Itemtype.NEWS, jsonArray.getInt(i), ucr));
                    if (newsitems[i] != null && newsitems[i].unread) {
                        unread++;
                    }
                } catch (Exception e) {
                    Logger.log("models.Newsobject", Log.ERROR, "1-1: " + e);
                    // A failed item leaves its slot null and resets the pull timestamp to 0 once
                    // per failure.
                    bestandsdaten.setPullTimestamp(0L);
                }
            }
        }
    }

    /**
     * Returns only the non-null unread items, in list order; with no list the result is an empty
     * array.
     */
    public final Newsitem[] filter() {
        if (newsitems != null) {
            List<Newsitem> newsitemList = new ArrayList<>(newsitems.length);
            for (Newsitem newsitem : newsitems) {
                if (newsitem != null) {
                    if (newsitem.unread) {
                        newsitemList.add(newsitem);
                    }
                }
            }
            return newsitemList.toArray(new Newsitem[newsitemList.size()]);
        } else {
            return new Newsitem[0];
        }
    }

    /**
     * Linear search that returns the first item with that id, or null when none matches or there
     * is no list.
     */
    public final Newsitem getNews(int news_id) {
        if (newsitems != null) {
            for (Newsitem newsitem : newsitems) {
                if (newsitem != null) {
                    if (newsitem.id == news_id) {
                        return newsitem;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Parses the JSON as a new item, marks it editable and unread, and adds one to unread before
     * inserting it. Returns the item's id, or -2 when parsing throws, in which case nothing
     * changes.
     */
    public final int appendNews(JSONObject jsonObject) {
        try {
            Newsitem newsitem = new Newsitem(jsonObject);
            newsitem.editable = true;
            newsitem.unread = true;
            unread++;

            if (newsitems == null) {
                Logger.log("models.Newsobject", Log.ERROR, "Newsitems null on appendNews");
                newsitems = new Newsitem[]{newsitem};
                return newsitem.id;
            } else {

                // append on top
                List<Newsitem> list = new ArrayList<>(Arrays.asList(newsitems));
                list.add(0, newsitem);

                // toArray allocates a new array because the list is one element longer: three
                // items become four, with the new one at index 0.
                newsitems = list.toArray(newsitems);
                return newsitem.id;
            }

        } catch (JSONException e) {
            Logger.log("models.Newsobject", Log.ERROR, "appendNews: " + e, e);
            return -2;
        }
    }

    /**
     * Every slot whose id matches gets its own new item built from the JSON; with no match,
     * nothing is added. JSON without a numeric "id" throws and leaves the list as it was.
     */
    public final void replaceItem(JSONObject jsonObject) {
        try {
            int id = jsonObject.getInt("id");

            if (newsitems == null) {
                Logger.log("models.Newsobject", Log.ERROR, "replace Item newsitems null");
                newsitems = new Newsitem[]{new Newsitem(jsonObject)};
                return;
            }

            ANEItem item;
            for (int j = 0; j < newsitems.length; j++) {
                item = newsitems[j];
                if (item != null) {
                    if (item.id == id) {
                        newsitems[j] = new Newsitem(jsonObject);
                    }
                }
            }
        } catch (JSONException e) {
            Sentry.captureException(e);
        }
    }

    /**
     * Leaves newsitems null and unread at 0.
     */
    public Newsobject() {
    }
}
