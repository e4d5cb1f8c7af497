/*
 * Tests of login, account refresh, automatic and manual sync, pulled website changes, deletes,
 * conflicts, retries, update checks and credentials saved for another origin. Each is driven
 * through call(activity, name, args) on the page bridge and checked against the local
 * RennevelSite, the Store and WorkManager's SyncWork.ONCE and SyncWork.PERIODIC unique work. login
 * opens the page and signs in. syncNow taps sync-now and waits until every run it caused,
 * follow-ups included, has finished and the page has been told. local reads a record straight from
 * the Store, and most tests chain login, syncNow, a change on one side and another syncNow.
 */
package com.rennevel.canvassinggo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import rennevel.RennevelSite;

/** Login, sync and updates through the Bridge and WorkManager, against the Rennevel stand-in. */
public class SyncTest extends Hosted {
    /**
     * A new site with the account ana is started before each test and closed after it; activity is
     * set by page() or login() and is what call and syncNow talk to.
     */
    RennevelSite site;
    WebActivity activity;

    /**
     * The avatar is a real 8×8 PNG so that login can return it as a base64 PNG data URL.
     */
    @Before public void website() throws Exception {
        Bitmap avatar = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        avatar.compress(Bitmap.CompressFormat.PNG, 100, png);
        site = RennevelSite.start().account("ana", "rahasia", "Ana Putri", "ana@example.com", png.toByteArray());
    }

    /**
     * The site binds the fixed https.proxyPort, so it must be closed for the next test's start to
     * bind that port again.
     */
    @After public void closeWebsite() throws Exception { site.close(); }

    JSONObject login() throws Exception {
        activity = page();
        // Returns the raw bridge reply; callers read result.sync on success or error on refusal.
        return call(activity, "sync-login", new JSONObject().put("username", "ana").put("password", "rahasia"));
    }

    /**
     * get() blocks until WorkManager answers with every entry kept under that unique name.
     */
    List<WorkInfo> work(String name) throws Exception { return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get(); }

    /**
     * allMatch over an empty list is true, so this also holds before any run was ever enqueued.
     */
    boolean runsFinished() throws Exception { return work(SyncWork.ONCE).stream().allMatch(info -> info.getState().isFinished()); }

    /** sync-now; returns the sync state once its runs (and follow-ups) finished and the page was told. */
    JSONObject syncNow() throws Exception {
        // Completions and existing run ids are recorded before the tap so that only later ones
        // count.
        int completions = Host.events("native-sync-complete").size();
        Set<UUID> before = new HashSet<>();
        for (WorkInfo info : work(SyncWork.ONCE)) before.add(info.getId());
        // A tap while a run is going may be kept with the run already waiting after it.
        boolean going = !runsFinished();
        assertFalse(call(activity, "sync-now").has("error"));
        // Old finished runs would satisfy runsFinished at once, so the wait also needs a run id
        // that is new since the tap, unless a run was already going, in which case no new id need
        // appear.
        waitFor(() -> (going || work(SyncWork.ONCE).stream().anyMatch(info -> !before.contains(info.getId()))) && runsFinished());
        JSONObject sync = activity.syncSnapshot();
        // Only a successful run is waited on for its native-sync-complete message; failing or
        // conflicting runs return right after the snapshot.
        if (sync.getString("status").equals("success")) waitFor(() -> Host.events("native-sync-complete").size() > completions);
        return sync;
    }

    /**
     * A separate Store is opened for each read and closed in finally; a deleted record reads as
     * null.
     */
    JSONObject local(String id) { Store store = new Store(context); try { return store.find(id); } finally { store.close(); } }

    @Test public void loginShowsTheAccountWithItsAvatar() throws Exception {
        JSONObject sync = login().getJSONObject("result").getJSONObject("sync");
        assertTrue(sync.getBoolean("loggedIn"));
        assertEquals("Ana Putri", sync.getJSONObject("account").getString("name"));
        assertEquals("ana@example.com", sync.getJSONObject("account").getString("email"));
        assertTrue(sync.getJSONObject("account").getString("avatarData").startsWith("data:image/png;base64,"));
    }

    @Test public void loginRefusesWrongOrEmptyCredentials() throws Exception {
        activity = page();
        // A wrong password and a blank username get different messages, and neither leaves a
        // stored login.
        assertEquals("Username atau password Rennevel salah.", call(activity, "sync-login", new JSONObject().put("username", "ana").put("password", "salah")).getString("error"));
        assertEquals("Isi username dan password Rennevel yang valid.", call(activity, "sync-login", new JSONObject().put("username", " ").put("password", "x")).getString("error"));
        assertFalse(SyncCredentials.isLoggedIn(context));
    }

    @Test public void accountRefreshTakesTheNewProfileAndLogoutForgetsIt() throws Exception {
        login();
        // Re-registering ana replaces the profile and drops the avatar, so account-refresh must
        // fetch the profile again rather than keep the one from login.
        site.account("ana", "rahasia", "Ana Putri Rennevel", "ana@rennevel.example", null);
        JSONObject account = call(activity, "account-refresh").getJSONObject("result").getJSONObject("sync").getJSONObject("account");
        assertEquals("Ana Putri Rennevel", account.getString("name"));
        assertEquals("ana@rennevel.example", account.getString("email"));
        JSONObject sync = call(activity, "sync-logout").getJSONObject("result").getJSONObject("sync");
        assertFalse(sync.getBoolean("loggedIn"));
        // After logout, refresh is refused with the same must-log-in error used by auto-sync.
        assertEquals("Login ke akun Rennevel terlebih dahulu.", call(activity, "account-refresh").getString("error"));
    }

    @Test public void autoSyncNeedsALoginAndDisableOrLogoutCancelsIt() throws Exception {
        activity = page();
        // Without a login, enabling fails and no periodic work is enqueued.
        assertEquals("Login ke akun Rennevel terlebih dahulu.", call(activity, "sync-auto-enable").getString("error"));
        assertTrue(work(SyncWork.PERIODIC).isEmpty());
        login();
        assertTrue(call(activity, "sync-auto-enable").getJSONObject("result").getJSONObject("sync").getBoolean("enabled"));
        // Enabled means a PERIODIC entry that is still pending.
        assertFalse(work(SyncWork.PERIODIC).get(0).getState().isFinished());
        assertFalse(call(activity, "sync-auto-disable").getJSONObject("result").getJSONObject("sync").getBoolean("enabled"));
        assertEquals(WorkInfo.State.CANCELLED, work(SyncWork.PERIODIC).get(0).getState());
        // Re-enabled just before logout, so logout itself must cancel the periodic work.
        call(activity, "sync-auto-enable");
        JSONObject sync = call(activity, "sync-logout").getJSONObject("result").getJSONObject("sync");
        assertFalse(sync.getBoolean("enabled"));
        // The wait checks every PERIODIC entry, since the cancelling by logout may not be visible
        // at once.
        assertEquals(WorkInfo.State.CANCELLED, waitFor(() -> work(SyncWork.PERIODIC).stream().allMatch(info -> info.getState() == WorkInfo.State.CANCELLED)) ? WorkInfo.State.CANCELLED : null);
    }

    @Test public void unreadableStoredCredentialsAreShownAndStopTheWorker() throws Exception {
        // A value that is not valid JSON under the credentials key still counts as logged in, but
        // the state reports an error.
        context.getSharedPreferences(SyncCredentials.PREFS, 0).edit().putString("credentials", "{rusak").commit();
        activity = page();
        JSONObject sync = Host.last("native-state").getJSONObject("sync");
        assertTrue(sync.getBoolean("loggedIn"));
        assertEquals("error", sync.getString("status"));
        call(activity, "sync-now");
        // The run then fails instead of being retried, and leaves its message in the
        // rennevel_auto_sync_status preferences.
        waitFor(() -> !work(SyncWork.ONCE).isEmpty() && work(SyncWork.ONCE).get(0).getState() == WorkInfo.State.FAILED);
        assertEquals("Tidak dapat membaca kredensial tersimpan. Matikan lalu aktifkan kembali Sync otomatis.", context.getSharedPreferences("rennevel_auto_sync_status", 0).getString("error", ""));
    }

    @Test public void aSaveWithAutoSyncOnQueuesARunThatSendsIt() throws Exception {
        login();
        call(activity, "sync-auto-enable");
        // The type is given as "Sewa" and must reach the site's note as "SEWA".
        JSONObject saved = call(activity, "save", new JSONObject().put("name", "Rumah Baru").put("type", "Sewa").put("status", "Sudah dihubungi")).getJSONObject("result");
        String id = saved.getJSONArray("records").getJSONObject(0).getString("id");
        // The save itself enqueued a one-time run because auto-sync is on; the wait lasts until
        // the note appears on the site.
        assertFalse(work(SyncWork.ONCE).isEmpty());
        assertEquals("SEWA", waitFor(() -> site.note("ana", id)).getString("type"));
    }

    @Test public void syncNowSendsRecordsWithTheirPhotosAndLinksThem() throws Exception {
        JSONObject record = record("Rumah Melati", photo(), photo());
        login();
        JSONObject sync = syncNow();
        assertEquals("success", sync.getString("status"));
        assertTrue(sync.getLong("lastSuccess") > 0);
        JSONObject note = site.note("ana", record.getString("id"));
        assertEquals("Rumah Melati", note.getString("name"));
        assertEquals(2, note.getInt("photoCount"));
        // The first photo the site stored must match the local file byte for byte.
        assertArrayEquals(Files.readAllBytes(PhotoStorage.read(context, record.getJSONArray("photos").getString(0)).toPath()), site.notePhotos("ana", record.getString("id")).get(0));
        // The note's remote id is written back to the record as rennevelRemoteId, and needsSync
        // then treats the record as up to date.
        assertEquals(note.getString("remoteId"), local(record.getString("id")).getString("rennevelRemoteId"));
        assertFalse(RennevelSyncWorker.needsSync(local(record.getString("id"))));
    }

    @Test public void moreThanTwentyChangedRecordsGoInAFollowUpRun() throws Exception {
        // 23 changed records: one run sends twenty and a follow-up run sends the other three,
        // which is why two ONCE entries exist afterwards.
        for (int i = 0; i < 23; i++) record("Rumah " + i);
        login();
        syncNow();
        // The note count is waited on because the follow-up may not have sent everything when
        // syncNow returns.
        waitFor(() -> site.noteCount("ana") == 23);
        assertEquals(2, work(SyncWork.ONCE).size());
    }

    @Test public void aWebsiteEditComesBackWithItsPhotosAndStatusHistory() throws Exception {
        JSONObject record = record("Rumah Melati", photo());
        String id = record.getString("id");
        login();
        syncNow();
        // A website edit and a REJECT status change with actor and reason, made between two syncs,
        // must come back in the second sync's pull.
        site.edit("ana", id, new JSONObject().put("name", "Rumah Melati Indah").put("address", "Jl. Melati 9").put("phones", new JSONArray().put("0812")));
        site.changeStatus("ana", id, "REJECT", "Budi (Rennevel)", "Harga terlalu tinggi");
        syncNow();
        JSONObject pulled = local(id);
        assertEquals("Rumah Melati Indah", pulled.getString("name"));
        assertEquals("Jl. Melati 9", pulled.getString("address"));
        // The website's phones array arrives as the record's single phone field, and REJECT is
        // shown as Ditolak with its reason.
        assertEquals("0812", pulled.getString("phone"));
        assertEquals("Ditolak", pulled.getString("status"));
        assertEquals("Harga terlalu tinggi", pulled.getString("rejectReason"));
        // The status change becomes the first history entry, carrying the website actor.
        JSONObject change = pulled.getJSONArray("history").getJSONObject(0);
        assertEquals("Budi (Rennevel)", change.getString("actor"));
        assertEquals("Ditolak", change.getString("to"));
        String photo = pulled.getJSONArray("photos").getString(0);
        // A pulled photo is saved under a new local name and the old file is removed, and the new
        // file must match the site's copy.
        assertNotEquals(record.getJSONArray("photos").getString(0), photo);
        assertArrayEquals(site.notePhotos("ana", id).get(0), Files.readAllBytes(PhotoStorage.read(context, photo).toPath()));
        assertFalse(PhotoStorage.read(context, record.getJSONArray("photos").getString(0)).exists());
    }

    @Test public void aWebsiteDeleteOrDetachIsApplied() throws Exception {
        String deleted = record("Rumah Dihapus").getString("id"), detached = record("Rumah Dilepas").getString("id");
        login();
        syncNow();
        // A website delete removes the local record; a detach keeps it but marks it
        // rennevelDetached and drops its remote id.
        site.delete("ana", deleted);
        site.detach("ana", detached);
        syncNow();
        assertNull(local(deleted));
        assertTrue(local(detached).getBoolean("rennevelDetached"));
        assertFalse(local(detached).has("rennevelRemoteId"));
    }

    @Test public void anEditOnBothSidesIsAConflictThatEitherSideResolves() throws Exception {
        String kept = record("Rumah HP").getString("id"), taken = record("Rumah Web").getString("id");
        login();
        syncNow();
        Store store = new Store(context);
        // Each record is changed through Store and on the site between syncs, so each side has an
        // edit the other has not seen.
        for (String id : new String[] {kept, taken}) { store.save(store.find(id).put("name", "Diubah di HP")); site.edit("ana", id, new JSONObject().put("name", "Diubah di Rennevel")); }
        store.close();
        // The sync then reports an error asking the user to pick a version, and the record carries
        // rennevelConflict.
        assertTrue(syncNow().getString("error").contains("Pilih versi"));
        JSONObject conflict = Host.last("native-state").getJSONArray("records").getJSONObject(0);
        assertTrue(conflict.getBoolean("rennevelConflict"));
        // "phone" keeps the local edit and must push it to the site, while "rennevel" takes the
        // stored remote copy, which is passed back as remote with the choice.
        for (String[] choice : new String[][] {{kept, "phone"}, {taken, "rennevel"}}) {
            JSONObject remote = local(choice[0]).getJSONObject("rennevelConflictRemote");
            assertFalse(call(activity, "sync-resolve-conflict", new JSONObject().put("id", choice[0]).put("choice", choice[1]).put("remote", remote)).has("error"));
        }
        // After both are resolved the next sync succeeds and clears both conflict flags.
        assertEquals("success", syncNow().getString("status"));
        assertEquals("Diubah di HP", site.note("ana", kept).getString("name"));
        assertEquals("Diubah di Rennevel", local(taken).getString("name"));
        assertFalse(local(kept).has("rennevelConflict"));
        assertFalse(local(taken).has("rennevelConflict"));
    }

    @Test public void syncedRecordsDeletedHereOrBothAreCarriedOutByTheNextRun() throws Exception {
        String here = record("Hapus di HP").getString("id"), both = record("Hapus keduanya").getString("id");
        login();
        syncNow();
        // Scope "here" drops only the phone copy and "both" also the website note; both leave
        // records at once and wait as pendingDeletes for the next run.
        call(activity, "delete-confirmed", new JSONObject().put("id", here).put("scope", "here"));
        JSONObject state = call(activity, "delete-confirmed", new JSONObject().put("id", both).put("scope", "both")).getJSONObject("result");
        assertEquals(0, state.getJSONArray("records").length());
        assertEquals(2, state.getJSONObject("sync").getInt("pendingDeletes"));
        syncNow();
        assertNull(local(here));
        assertNull(local(both));
        assertNull(site.note("ana", both));
        // Only the note deleted "here" stays on the site.
        assertEquals(1, site.noteCount("ana"));
    }

    @Test public void aSyncedRecordDeletedWhileASyncRunsIsRemovedByTheRunAfterIt() throws Exception {
        String synced = record("Rumah Lama").getString("id");
        login();
        syncNow();
        record("Rumah Baru");
        // holdUploads makes the site hold every send until releaseUploads, so once uploads() is 1
        // a run is stuck mid-send.
        site.holdUploads();
        call(activity, "sync-now");
        waitFor(() -> site.uploads() == 1);
        // The delete lands while that run is held; the run after it must carry it out, so the test
        // waits for all runs to finish rather than using syncNow.
        call(activity, "delete-confirmed", new JSONObject().put("id", synced).put("scope", "both"));
        site.releaseUploads();
        waitFor(this::runsFinished);
        assertNull(local(synced));
        assertNull(site.note("ana", synced));
    }

    @Test public void syncNowTwiceDuringAnUploadSendsEachRecordOnce() throws Exception {
        record("Rumah Melati", photo());
        login();
        site.holdUploads();
        call(activity, "sync-now");
        waitFor(() -> site.uploads() == 1);
        call(activity, "sync-now");
        // The second tap is either chained after the upload or a second run that reached the website.
        waitFor(() -> site.uploads() == 2 || work(SyncWork.ONCE).stream().anyMatch(info -> info.getState() == WorkInfo.State.BLOCKED));
        // A third tap while one run is held and another waits adds no third entry.
        call(activity, "sync-now");
        assertEquals(2, work(SyncWork.ONCE).size());
        site.releaseUploads();
        waitFor(this::runsFinished);
        // Only the held send reached the site since holdUploads, so no record went twice, and the
        // status still ends as success.
        assertEquals(1, site.uploads());
        assertEquals("success", activity.syncSnapshot().getString("status"));
    }

    @Test public void aServerErrorIsRetriedAndAnUnauthorizedLoginEndsTheRun() throws Exception {
        record("Rumah Melati");
        login();
        // In maintenance the site answers every request with 503; the run is retried, so it is
        // back in ENQUEUED after one attempt and the page shows the site's message.
        site.maintenance(true);
        call(activity, "sync-now");
        WorkInfo retried = waitFor(() -> work(SyncWork.ONCE).get(0).getRunAttemptCount() > 0 && work(SyncWork.ONCE).get(0).getState() == WorkInfo.State.ENQUEUED ? work(SyncWork.ONCE).get(0) : null);
        assertEquals(1, retried.getRunAttemptCount());
        assertEquals("Rennevel sedang dalam pemeliharaan.", activity.syncSnapshot().getString("error"));
        site.maintenance(false);
        // After a password change the site answers 401, and this run ends FAILED instead of being
        // retried, with the wrong-credentials message.
        site.changePassword("ana", "baru");
        call(activity, "sync-now");
        waitFor(() -> work(SyncWork.ONCE).get(0).getState() == WorkInfo.State.FAILED);
        assertEquals("Username atau password Rennevel salah.", activity.syncSnapshot().getString("error"));
    }

    @Test public void anUpdateCheckFindsANewerReleaseAndDownloadOpensItsApk() throws Exception {
        Path apk = Files.createTempFile("canvassing-go", ".apk");
        // Any bytes do for the APK file; the site derives the release's SHA-256 and size from
        // them.
        Files.write(apk, new byte[] {'P', 'K', 3, 4, 1, 2, 3});
        site.release(apk, "2.8.12", 55);
        activity = page();
        // The check that the page load started reached the website; six hours must pass before the next.
        assertTrue(waitFor(() -> Host.last("native-app-update") != null && !Host.last("native-app-update").getBoolean("checking") ? Host.last("native-app-update") : null).getBoolean("available"));
        assertFalse(AppUpdates.shouldCheck(context, System.currentTimeMillis()));
        // The newer release is found only by the manual update-check, since the automatic interval
        // has not passed.
        site.release(apk, "2.8.13", 56);
        call(activity, "update-check");
        JSONObject update = waitFor(() -> Host.last("native-app-update").getBoolean("manual") && !Host.last("native-app-update").getBoolean("checking") ? Host.last("native-app-update") : null);
        assertEquals("2.8.13", update.getString("versionName"));
        call(activity, "update-download");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // update-download starts an activity whose data is the APK address on the updates host,
        // built from the release's apkPath.
        assertEquals("https://updates.example/canvassing-go-v2.8.13.apk", opened.getDataString());
    }

    @Test public void credentialsSavedForAnotherOriginUnlinkTheRecords() throws Exception {
        JSONObject linked = record("Rumah Tertaut"), pending = record("Rumah Dihapus");
        Store store = new Store(context);
        // Both records are made to look synced with the site, and the second also waits for a
        // delete on both sides.
        store.updateSyncMetadata(linked.getString("id"), "1", "remote-1", "2026-01-01T00:00:00Z", 1);
        store.updateSyncMetadata(pending.getString("id"), "1", "remote-2", "2026-01-01T00:00:00Z", 1);
        store.markPendingDelete(pending.getString("id"), "both");
        store.close();
        // The stored credentials name an origin other than the one the app syncs with.
        context.getSharedPreferences(SyncCredentials.PREFS, 0).edit().putString("credentials", new JSONObject().put("username", "ana").put("password", "rahasia").put("origin", "https://old.example").toString()).commit();
        activity = page();
        // Loading the page drops the login, unlinks the synced record, and marks the pending
        // delete as blocked for that origin instead of counting it.
        assertFalse(Host.last("native-state").getJSONObject("sync").getBoolean("loggedIn"));
        assertFalse(local(linked.getString("id")).has("rennevelRemoteId"));
        assertEquals("https://old.example", local(pending.getString("id")).getString("rennevelSyncBlockedOrigin"));
        assertEquals(0, Host.last("native-state").getJSONObject("sync").getInt("pendingDeletes"));
    }
}
