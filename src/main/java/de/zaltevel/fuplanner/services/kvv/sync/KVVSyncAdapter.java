/*
 * Runs a background sync of KVV course data and posts a notification for each announcement,
 * assignment, event, grade and resource that was added, changed or removed. onPerformSync queues
 * its stages on a NewAsyncQueue: binding the KVV service, restoring the online login, loading the
 * module list and the details of every module in the latest semester, then unbinding. Each stage
 * advances the queue by calling mQueue.next(), either directly or from an asynchronous callback.
 * The ServiceConnection and the queued stages share mKVV, mBound, mWaitForBound and the queue.
 */
package de.zaltevel.fuplanner.services.kvv.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import de.zaltevel.fuplanner.MainActivity;
import de.zaltevel.fuplanner.R;
import de.zaltevel.fuplanner.fragments.moddetails.ModulePart;
import de.zaltevel.fuplanner.services.kvv.KVV;
import de.zaltevel.fuplanner.services.kvv.types.Announcement;
import de.zaltevel.fuplanner.services.kvv.types.Assignment;
import de.zaltevel.fuplanner.services.kvv.types.AssignmentList;
import de.zaltevel.fuplanner.services.kvv.types.EventList;
import de.zaltevel.fuplanner.services.kvv.types.Grade;
import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.services.kvv.types.Resource;
import de.zaltevel.fuplanner.tools.CustomNotificationManager;
import de.zaltevel.fuplanner.tools.NewAsyncQueue;
import de.zaltevel.fuplanner.tools.UtilsDate;
import de.zaltevel.fuplanner.tools.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class KVVSyncAdapter extends AbstractThreadedSyncAdapter {

    private Logger log = new Logger(this);

    private KVV mKVV;
    /**
     * Runs the sync stages one after another; shared by onPerformSync and the ServiceConnection,
     * which advances it once binding completes.
     */
    private NewAsyncQueue mQueue = new NewAsyncQueue();

    /**
     * Set up the sync adapter
     */
    KVVSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        init(context);
    }
    /**
     * Set up the sync adapter
     */
    public KVVSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        init(context);
    }


    /**
     * mBound tells onPerformSync whether mKVV can be used; mWaitForBound marks that a sync queued
     * a placeholder stage which onServiceConnected must release.
     */
    private boolean mBound = false;
    private boolean mWaitForBound = false;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the KVV service, cast the IBinder and get the service instance
            KVV.LocalBinder binder = (KVV.LocalBinder) service;
            mKVV = binder.getService();
            mBound = true;

            // Only a sync waiting for the binding advances the queue here; a connection arriving
            // with no waiting sync just stores the service.
            if(mWaitForBound) {
                mWaitForBound = false;
                mQueue.next();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
            mKVV = null;
        }
    };


    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        if(!mBound) {
            Intent intent = new Intent(getContext(), KVV.class);
            mWaitForBound = true;
            // Empty placeholder stage that never calls next itself, so the queue stays on it until
            // onServiceConnected calls mQueue.next(); only then do the stages using mKVV run.
            mQueue.add(() ->  {});
            getContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }

        // Restores the saved login before any module data is requested; the queue moves on once
        // restoreOnlineLogin calls back, whatever its argument.
        mQueue.add(() ->
               mKVV.account().restoreOnlineLogin((arg) -> mQueue.next())
        );


        //Reload list and send notification
        mQueue.add(() -> {
            // Without a login the module stages are skipped and the queue goes straight to
            // unbinding.
            if(!mKVV.account().isLoggedIn()) {
                log.w("Not logged in!");
                mQueue.next();
                return;
            }
            mKVV.modules().list().reloadIfOutdated();
            mKVV.modules().list().recv((list) -> {
                // One-element array so the lambdas below can change the counter. It starts at the
                // number of modules in the latest semester, and each finished details request
                // lowers it by one. Example: with 3 modules, the queue advances when the third
                // callback takes it from 1 to 0.
                final int[] open = {0};
                //Count elements
                Iterator<Modules.Module> countingIt = list.latestSemesterIterator();
                while(countingIt.hasNext()) {
                    open[0]++;
                    countingIt.next();
                }
                // With no module in the latest semester no details callback runs, so the queue
                // advances here.
                if(open[0] == 0)
                    mQueue.next();


                Iterator<Modules.Module> it = list.latestSemesterIterator();
                //Loop modules
                while(it.hasNext()) {
                    Modules.Module knownModule = it.next();
                    //Known items to find out which were updated, added or deleted
                    ArrayList<Announcement> myAnnouncements = knownModule.announcements;
                    AssignmentList myAssignments = knownModule.assignments;
                    EventList myEvents = knownModule.events;
                    ArrayList<Grade> myGradebook = knownModule.gradebook;
                    ArrayList<Resource> myResources = knownModule.resources;

                    //load module details
                    mKVV.modules().details().recv(knownModule, (bPair) -> {
                        // Notifications are sent and the counter lowered only when the result's
                        // second value is true.
                        if(bPair.second) {
                            sendNotifications(myAnnouncements, knownModule.announcements, knownModule.title, Announcement::getTitle, Announcement::getId, knownModule.getID(), ModulePart.ANNOUNCEMENT, R.string.announcement_updated, R.string.announcement_added, R.string.announcement_removed);
                            sendNotifications(myAssignments, knownModule.assignments, knownModule.title, Assignment::getTitle, Assignment::getId, knownModule.getID(), ModulePart.ASSIGNMENT, R.string.assignment_updated, R.string.assignment_added, R.string.assignment_removed);
                            // Events are matched by start date, type and title combined, and shown
                            // with their title and modified start date.
                            sendNotifications(myEvents, knownModule.events, knownModule.title, (event) -> event.getTitle() + " - " + UtilsDate.getModifiedDate(event.getStartDate()), (event) -> String.valueOf(event.getStartDate()) + event.getType() + event.getTitle(), knownModule.getID(), ModulePart.EVENT, R.string.event_updated, R.string.event_added, R.string.event_removed);
                            // Grades are matched and shown by item name alone, so a changed hash
                            // under the same name counts as an update.
                            sendNotifications(myGradebook, knownModule.gradebook, knownModule.title, Grade::getItemName, Grade::getItemName, knownModule.getID(), ModulePart.GRADEBOOK, R.string.gradebook_updated, R.string.gradebook_added, R.string.gradebook_removed);
                            sendNotifications(myResources, knownModule.resources, knownModule.title, Resource::getTitle, Resource::getUrl, knownModule.getID(), ModulePart.RESOURCES, R.string.resource_updated, R.string.resource_added, R.string.resource_removed);
                            //When last one finishes then continue
                            if(--open[0] == 0)
                                mQueue.next();
                        }
                    }, (error) -> {
                        // A failed module still counts down, so one error does not hold back the
                        // remaining modules or the unbinding stage.
                        log.e(error);
                        if(--open[0] == 0)
                            mQueue.next();
                    }, true);
                }
            }, (error) -> {
                // If the list itself fails, no module is counted and the queue moves on to
                // unbinding.
                log.e(error);
                mQueue.next();
            }, true);
        });

        // Resets the binding so the next sync binds the service again, and frees the queue for it.
        mQueue.add(() -> {
            // Cleared here rather than left to onServiceDisconnected, which Android does not call
            // for an explicit unbindService.
            mBound = false;
            mKVV = null;
            getContext().unbindService(mConnection);
            mQueue.next();
        });

    }


    /**
     * Maps an item to a string; sendNotifications takes one instance for the shown text and one
     * for the match key.
     */
    @FunctionalInterface
    interface StringInterface<T> {
        String get(T module);
    }

    private <T> void sendNotifications(Iterable<T> oldList, Iterable<T> newList, String moduleTitle, StringInterface<T> titleIt, StringInterface<T> identifierIt, String linkID, int page, int resUpdated, int resAdd, int resRemove) {
        // A missing old or new list sends nothing, so a module whose lists are loaded for the
        // first time produces no added notifications.
        if (oldList == null || newList == null) {
            return;
        }
        // Copy of the old items; each matched item is removed from it, so whatever is left at the
        // end was removed on the server.
        ArrayList<T> known = new ArrayList<>();
        for(T a:oldList)
            known.add(a);
        // Tag built from the module id and the page name of the part, attached to every
        // notification of this call.
        String tag = linkID+"."+ModulePart.getPageByPart(page);

        for(T newItem : newList) {
            boolean found = false;

            // Linear search by identifier: equal identifiers with different hashCode mean an
            // update, equal hashCode means no notification. Example: old {A, B} and new {B', C},
            // where B' shares B's key but not its hash, give B updated, C added and A removed.
            for(T oldItem : oldList) {
                String oldIdentifier = identifierIt.get(oldItem);
                String newIdentifier = identifierIt.get(newItem);
                if(newIdentifier.equals(oldIdentifier)) {
                    if(newItem.hashCode() != oldItem.hashCode()) {
                        CustomNotificationManager.sendNotification(getContext(), getContext().getString(resUpdated, moduleTitle), titleIt.get(newItem), MainActivity.FRAGMENT_MODULES_DETAILS, tag);
                    }

                    known.remove(oldItem);
                    found = true;
                    break;
                }
            }
            if(!found) {
                CustomNotificationManager.sendNotification(getContext(), getContext().getString(resAdd, moduleTitle), titleIt.get(newItem), MainActivity.FRAGMENT_MODULES_DETAILS, tag);
            }
        }

        // Old items no new item matched by identifier are reported as removed.
        for (T removedObject : known) {
            CustomNotificationManager.sendNotification(getContext(), getContext().getString(resRemove, moduleTitle), titleIt.get(removedObject), MainActivity.FRAGMENT_MODULES_DETAILS, tag);
        }
    }


    private void init(Context context) {

    }


}
