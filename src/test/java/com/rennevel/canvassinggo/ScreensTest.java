/*
 * Drives MainActivity's native screens as a user would: finding views by text or content
 * description, clicking them and answering the dialogs they open. The static helpers act on
 * whichever AlertDialog opened last, so each step must open its dialog before the helper reads it.
 * Helpers call Host.idle after a click so posted UI work has run before the next assertion.
 * Records are seeded with record or Store.save before Host.launch, and results are checked in the
 * shown text, the Store and the preferences.
 */
package com.rennevel.canvassinggo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's own screens, driven through their buttons and dialogs. */
public class ScreensTest extends Hosted {
    /**
     * Every helper below goes through this, so it always means the most recently shown alert
     * dialog.
     */
    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * Clicks the item whose text matches exactly; a missing label fails with an AssertionError
     * naming it instead of clicking some other item.
     */
    static void item(String label) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) if (items[i].toString().equals(label)) { shadowOf(dialog()).clickOnItem(i); Host.idle(); return; }
        throw new AssertionError("no item " + label);
    }

    /**
     * which is a DialogInterface button constant such as BUTTON_POSITIVE.
     */
    static void press(int which) { dialog().getButton(which).performClick(); Host.idle(); }

    /**
     * Depth-first search returning the first view, in child order, whose content description
     * equals the text; String.valueOf turns a null description into "null" instead of throwing,
     * and null is returned when nothing matches.
     */
    static View described(View view, String description) {
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = described(((ViewGroup) view).getChildAt(i), description);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * fields maps form keys such as name to their inputs; idling afterwards runs any work the edit
     * posted.
     */
    static void type(MainActivity activity, String key, String text) { activity.fields.get(key).setText(text); Host.idle(); }

    /**
     * The picker's month is zero-based, as in Android's DatePicker; activity is not used.
     */
    static void pickDate(MainActivity activity, View filters, String button, int year, int month, int day) {
        find(filters, button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test public void theListSearchesFiltersAndPagesByTwenty() throws Exception {
        // 22 records plus the one saved next make 23, more than one page of 20.
        for (int i = 0; i < 22; i++) record("Rumah " + i);
        new Store(context).save(new JSONObject().put("name", "Ruko Mawar").put("type", "Sewa").put("status", "Disetujui").put("vendor", "Pak Budi").put("phones", new JSONArray().put("0812 777")).put("favorite", true));
        MainActivity activity = Host.launch(MainActivity.class);
        assertTrue(Host.shown(activity).contains("23 properti • Halaman 1"));
        // Page one has 21 children: 20 records and one more child; page two holds the remaining 3
        // plus that extra child, hence 4.
        assertEquals(21, activity.list.getChildCount());
        click(activity, "Halaman berikutnya");
        assertTrue(Host.shown(activity).contains("23 properti • Halaman 2"));
        assertEquals(4, activity.list.getChildCount());
        EditText search = (EditText) described(activity.getWindow().getDecorView(), "Cari canvasing");
        // The search also matches phone numbers, so this number finds just one record.
        search.setText("0812 777");
        assertTrue(Host.shown(activity).contains("1 properti • Halaman 1"));
        search.setText("");
        click(activity, "Filter");
        View filters = dialog().getWindow().getDecorView();
        ((Spinner) described(filters, "Tipe")).setSelection(2);
        ((CheckBox) find(filters, "Hanya favorit")).setChecked(true);
        // Spinner position 2 with favourites only leaves the one favourite record of that type.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.shown(activity).contains("1 properti • Halaman 1 • Favorit"));
        assertTrue(Host.shown(activity).contains("Ruko Mawar"));
    }

    @Test public void theDateRangeRefusesAnEndBeforeItsStart() throws Exception {
        record("Rumah Melati");
        MainActivity activity = Host.launch(MainActivity.class);
        click(activity, "Filter");
        AlertDialog filters = dialog();
        pickDate(activity, filters.getWindow().getDecorView(), "Dari tanggal", 2026, 5, 10);
        pickDate(activity, filters.getWindow().getDecorView(), "Sampai tanggal", 2026, 5, 9);
        filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // An end before the start is refused with a toast and the dialog stays open, so the wrong
        // range is never applied.
        assertEquals("Tanggal akhir harus sama atau setelah tanggal awal", ShadowToast.getTextOfLatestToast());
        assertTrue(filters.isShowing());
        // The end button is now found by its new label, the date picked before, and is reset to
        // the start day; an equal start and end is accepted.
        pickDate(activity, filters.getWindow().getDecorView(), "09 Jun 2026", 2026, 5, 10);
        filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(filters.isShowing());
        // The seeded record falls outside the chosen day, so the list shows its empty message.
        assertTrue(Host.shown(activity).contains("Tidak ada catatan yang cocok. Ubah pencarian atau filter status."));
    }

    @Test public void theListSortsFourWaysAndTheCreatedRangeIncludesItsStartOnly() throws Exception {
        java.util.List<JSONObject> records = new java.util.ArrayList<>();
        // Records as (created, updated): r100 (100, 500), r300 (300, 200), r200 (200, 900).
        for (long[] times : new long[][] {{100, 500}, {300, 200}, {200, 900}}) records.add(new JSONObject().put("id", "r" + times[0]).put("name", "Rumah").put("created", times[0]).put("updated", times[1]));
        // Sort 0 is created newest first, 1 created oldest first, 2 updated newest first (900,
        // 500, 200), 3 updated oldest first (200, 500, 900).
        String[] expected = {"r300 r200 r100", "r100 r200 r300", "r200 r100 r300", "r300 r100 r200"};
        for (int sort = 0; sort < 4; sort++) {
            StringBuilder order = new StringBuilder();
            for (JSONObject record : Records.filter(records, "", "", "", false, 0, 0, sort)) order.append(order.length() > 0 ? " " : "").append(record.getString("id"));
            assertEquals(expected[sort], order.toString());
        }
        // The range 100 to 300 keeps r100 and r200 but not r300: the start is included, the end is
        // not.
        assertEquals(2, Records.filter(records, "", "", "", false, 100, 300, 0).size());
    }

    @Test public void theCompactViewIsKeptAcrossLaunchesAndTheOverviewCounts() throws Exception {
        record("Rumah Melati");
        new Store(context).save(new JSONObject().put("name", "Ruko Mawar").put("type", "Sewa").put("status", "Ditolak"));
        MainActivity activity = Host.launch(MainActivity.class);
        click(activity, "Tampilan: Kartu");
        // A fresh launch shows the list label, so the chosen view is stored, not held only by the
        // first activity.
        assertTrue(Host.shown(Host.launch(MainActivity.class)).contains("Tampilan: Daftar"));
        click(activity, "☰");
        item("Ringkasan");
        // The overview counts every record and each status apart: two in all, one per status here.
        assertTrue(Host.shown(activity).contains("Semua target · 2"));
        assertTrue(Host.shown(activity).contains("Ditolak · 1"));
        assertTrue(Host.shown(activity).contains("Belum dihubungi · 1"));
    }

    @Test public void aNewRecordKeepsItsDraftThroughARecreatedActivity() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        click(activity, "+ Tambah");
        type(activity, "name", "R");
        click(activity, "+ Tambah nomor telepon");
        ((EditText) activity.phoneInputs.get(0)).setText("0812");
        ((EditText) activity.phoneInputs.get(1)).setText("0813");
        // Position 3 is the status that asks for a rejection reason, as the dialog and the saved
        // status below show.
        activity.status.setSelection(3);
        activity = controller.recreate().get();
        Host.idle();
        // The name and both phone inputs come back on the recreated activity from the stored
        // draft.
        assertEquals("R", activity.fields.get("name").getText().toString());
        assertEquals(2, activity.phoneInputs.size());
        click(activity, "Simpan properti");
        assertEquals("Alasan penolakan", shadowOf(dialog()).getTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        // The name rule is checked after the reason dialog, and its error is shown on the name
        // field.
        assertEquals("Isi nama minimal 2 karakter", activity.fields.get("name").getError().toString());
        type(activity, "name", "Rumah Melati");
        click(activity, "Simpan properti");
        ((EditText) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).setText("Harga terlalu tinggi");
        press(DialogInterface.BUTTON_POSITIVE);
        JSONObject saved = new Store(context).all().get(0);
        assertEquals("Ditolak", saved.getString("status"));
        assertEquals("Harga terlalu tinggi", saved.getString("rejectReason"));
        assertEquals(new JSONArray().put("0812").put("0813").toString(), saved.getJSONArray("phones").toString());
        // A successful save clears the draft from the preferences.
        assertFalse(activity.prefs.contains("body"));
    }

    @Test public void onlyOneDraftAtATimeAndADiscardedDraftLeavesNoPhotos() throws Exception {
        JSONObject other = record("Rumah Lain");
        MainActivity activity = Host.launch(MainActivity.class);
        click(activity, "+ Tambah");
        String photo = photo();
        // The photo is put into the form directly, so discarding must delete a photo the form
        // holds.
        activity.photos.put(photo);
        type(activity, "name", "Rumah Baru");
        // Going back keeps the new record as a draft instead of dropping it.
        click(activity, "Kembali • simpan draf");
        activity.editRecord(other);
        Host.idle();
        // Editing another record while a draft exists is blocked by a dialog.
        assertEquals("Selesaikan draf dahulu", shadowOf(dialog()).getTitle());
        click(activity, "+ Tambah");
        // The neutral button of the latest dialog discards the draft, removing the stored body and
        // the draft's photo.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(activity.prefs.contains("body"));
        assertFalse(PhotoStorage.read(context, photo).exists());
    }

    @Test public void detailShowsHistoryAndChangesStatusAndFavourite() throws Exception {
        JSONObject record = record("Rumah Melati");
        MainActivity activity = Host.launch(MainActivity.class);
        click(activity, "Belum dihubungi ▾");
        // Item 3 is the rejected status, which opens a dialog for the reason.
        shadowOf(dialog()).clickOnItem(3);
        Host.idle();
        ((EditText) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).setText("Tidak dijual");
        press(DialogInterface.BUTTON_POSITIVE);
        click(activity, "♡");
        JSONObject stored = new Store(context).find(record.getString("id"));
        assertTrue(stored.getBoolean("favorite"));
        // The detail view is built from the stored record, so it shows the history the status
        // change wrote.
        activity.detail(stored);
        Host.idle();
        assertTrue(Host.shown(activity).contains("Riwayat Status"));
        assertTrue(Host.shown(activity).contains("Belum dihubungi → Ditolak"));
        assertTrue(Host.shown(activity).contains("Alasan: Tidak dijual"));
    }

    @Test public void bulkSelectDeletesTheChosenRecordsAndTheirPhotos() throws Exception {
        String photo = photo();
        record("Rumah Melati", photo);
        record("Ruko Mawar");
        MainActivity activity = Host.launch(MainActivity.class);
        click(activity, "☰");
        item("Pilih banyak item");
        AlertDialog select = dialog();
        // Item 1 is the record with the photo; the record left afterwards is the other one.
        shadowOf(select).clickOnItem(1);
        select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("Hapus 1 catatan?", shadowOf(dialog()).getTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, new Store(context).all().size());
        assertEquals("Ruko Mawar", new Store(context).all().get(0).getString("name"));
        // Deleting a record also deletes its photos from storage.
        assertFalse(PhotoStorage.read(context, photo).exists());
    }
}
