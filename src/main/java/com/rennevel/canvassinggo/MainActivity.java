/*
 * Runs an offline property canvassing app as one activity that rebuilds its whole view tree in
 * code for each screen: the record list, record detail, the edit form, backups and a summary.
 * Records are JSONObjects read from and saved through Store, and the list passes them through
 * Records.filter with the query, status, type, favorite, date range and sort fields kept on the
 * activity. The form writes each change into a draft string in the "draft" preferences, so camera,
 * gallery and GPS results can find the form again after recreation. Photo import, migration,
 * backup and restore run on worker threads behind non-cancelable progress dialogs and report back
 * through runOnUiThread, skipping the UI if the activity was destroyed. Request codes 10 to 14
 * link each started intent to its branch in onActivityResult, and cleanupPhotos removes photo
 * files that no record or draft refers to.
 */
package com.rennevel.canvassinggo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Screen state is held in fields, not in layouts. Every screen method calls frame, which replaces
 * the content view, so the previous screen's views and listeners are dropped on each navigation.
 */
public class MainActivity extends ComponentActivity {
    /**
     * Background task run by work: its returned string becomes the success toast, and any thrown
     * exception is passed to error instead.
     */
    interface Job { String run() throws Exception; }
    /**
     * Palette shared by the view builders below; LINE is the stroke used by outlined and SURFACE
     * is the root background.
     */
    final int TEAL = Color.rgb(15, 118, 110), INK = Color.rgb(15, 23, 42), LINE = Color.rgb(221, 228, 239), SURFACE = Color.rgb(244, 247, 251), MUTED = Color.rgb(100, 116, 139);
    /**
     * Option lists for the form spinners. Saved values are matched to these strings by index, so
     * index 0 of each is the default that persistDraft treats as unchanged, and STATUS[0] is the
     * fallback status for records that have none.
     */
    final String[] TYPES = {"Jual", "Sewa", "Jual / Sewa"}, STATUS = {"Belum dihubungi", "Sudah dihubungi", "Disetujui", "Ditolak", "Melalui agen"}, FACING = {"Belum diketahui", "Utara", "Selatan", "Timur", "Barat", "Timur Laut", "Barat Laut", "Tenggara", "Barat Daya"};
    /**
     * list, count and body belong to whichever screen was built last; renderList writes into list
     * and count, so it may only run after home has created them.
     */
    Store store; SharedPreferences prefs; LinearLayout root, body, list, photoRow, phoneContainer; TextView count;
    /**
     * editing is the record under edit and collect fills it in place; photos is its photo path
     * array while the form is open; fields maps JSON keys to their EditTexts for collect and
     * persistDraft.
     */
    JSONObject editing; JSONArray photos; Map<String, EditText> fields = new LinkedHashMap<>();
    /**
     * query and the filters outlive screen changes, so returning home shows the list as it was
     * left. form is true only while the edit form is showing, and it gates persistDraft and the
     * GPS callback.
     */
    Spinner type, status, facing; String query = "", statusFilter = ""; boolean compact = false; boolean form = false;
    /**
     * Stays false while edit builds the form, so spinner selection and text listeners that fire
     * during construction cannot write a half-built draft.
     */
    boolean formReady = false;
    /**
     * startupReady turns true only at the end of finishStartup; until then onActivityResult queues
     * itself in pendingStartupResults instead of acting. homeScreen is true only while the list
     * screen is up.
     */
    volatile boolean startupReady; boolean homeScreen = false; final List<Runnable> pendingStartupResults = new ArrayList<>();
    /**
     * dateFrom and dateUntil are epoch milliseconds, with 0 meaning no bound, and dateUntil is an
     * exclusive end. page is zero-based over pages of 20 records. phoneInputs holds the form's
     * phone inputs in display order for collect.
     */
    String typeFilter = ""; boolean favoritesOnly = false; long dateFrom = 0, dateUntil = 0; int sortOrder = 0, page = 0; final List<EditText> phoneInputs = new ArrayList<>();
    /**
     * Reads the compact list setting before any screen is built, because home and renderList use
     * it to choose the card layout.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); store = new Store(this); prefs = getSharedPreferences("draft", MODE_PRIVATE); compact = getSharedPreferences("ui", MODE_PRIVATE).getBoolean("compact", false);
        // Light status bar icons are requested only on API 35 and later; the navigation bar always
        // gets light icons to match the white color set below.
        getWindow().setStatusBarColor(INK); getWindow().getDecorView().setSystemUiVisibility((Build.VERSION.SDK_INT >= 35 ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0) | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        getWindow().setNavigationBarColor(Color.WHITE);
        // When PhotoStorage.hasLegacy is true, PhotoStorage.migrate runs on a worker thread and
        // finishStartup waits for it, so no screen loads photo paths while they are being moved. A
        // migration failure is shown only after finishStartup has built the home screen.
        if (PhotoStorage.hasLegacy(this)) {
            ProgressDialog progress = new ProgressDialog(this); progress.setMessage("Memindahkan foto ke Android/data…"); progress.setCancelable(false); progress.show();
            // If the activity was destroyed during migration the callback returns early,
            // finishStartup never runs and startupReady stays false for that instance.
            new Thread(() -> { Exception failure = null; try { PhotoStorage.migrate(this); } catch (Exception e) { failure = e; } final Exception done = failure; runOnUiThread(() -> { if (isDestroyed()) return; progress.dismiss(); finishStartup(savedInstanceState); if (done != null) error(done); }); }, "photo-storage-migration").start(); return;
        }
        finishStartup(savedInstanceState);
    }
    /**
     * Builds home first, so that edit below or a replayed result always has a screen to work on.
     */
    void finishStartup(Bundle savedInstanceState) {
        home();
        // The draft opens straight into the form only when the activity is being recreated or a
        // camera or gallery pick was in flight. In those cases the returning photo lands in the
        // form it belongs to, a blank one when the form held nothing worth a draft. Otherwise home
        // offers a resume button instead.
        if (prefs.getBoolean("mediaPending", false) || (savedInstanceState != null && prefs.contains("body"))) try { edit(new JSONObject(prefs.getString("body", "{}"))); } catch (Exception e) { error(e); }
        // From here onActivityResult acts directly. Queued results are copied and the list cleared
        // before replay, so they run once each in arrival order.
        startupReady = true;
        List<Runnable> queued = new ArrayList<>(pendingStartupResults); pendingStartupResults.clear(); for (Runnable result : queued) result.run();
    }
    /**
     * Converts density-independent pixels by truncation; for example 12 dp at density 2.75 gives
     * 33 px.
     */
    int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density); }
    GradientDrawable bg(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
    TextView text(String value, int size, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setPadding(0, dp(6), 0, dp(6)); return view; }
    /**
     * Primary filled button, full width and 52 dp tall with 8 dp vertical margins. secondary
     * restyles this same button, so both share size and click handling.
     */
    Button button(String label, Runnable action) { Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setTextColor(Color.WHITE); button.setTextSize(15); button.setStateListAnimator(null); button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48)); button.setTypeface(null, Typeface.BOLD); button.setBackground(bg(TEAL, 12)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)); params.setMargins(0, dp(8), 0, dp(8)); button.setLayoutParams(params); button.setOnClickListener(v -> action.run()); return button; }
    GradientDrawable outlined(int color, int radius) { GradientDrawable drawable = bg(color, radius); drawable.setStroke(dp(1), LINE); return drawable; }
    LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    Button secondary(String label, Runnable action) { Button button = button(label, action); button.setTextColor(TEAL); button.setBackground(outlined(Color.WHITE, 12)); return button; }
    /**
     * Places two views side by side with equal weight and a 4 dp margin on each inner edge, giving
     * an 8 dp gap between them.
     */
    void pair(LinearLayout parent, View left, View right) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setBaselineAligned(false);
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); leftParams.setMargins(0, dp(6), dp(4), dp(6));
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); rightParams.setMargins(dp(4), dp(6), 0, dp(6));
        row.addView(left, leftParams); row.addView(right, rightParams); parent.addView(row);
    }
    void section(String label) { TextView value = text(label, 17, INK); value.setTypeface(null, Typeface.BOLD); value.setPadding(0, dp(20), 0, dp(10)); body.addView(value); }
    /**
     * Replaces the whole content view, so references into the old tree go stale and callers must
     * fill body afterwards. Window insets become padding on root so the header and any bottom bar
     * stay clear of the system bars.
     */
    void frame(String title, String subtitle) {
        homeScreen = false;
        root = column(); root.setBackgroundColor(SURFACE); setContentView(root);
        root.setOnApplyWindowInsetsListener((target, insets) -> { root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(16), dp(6), dp(16), dp(6)); header.setBackgroundColor(INK);
        TextView appTitle = text("Canvassing Go", 20, Color.WHITE); appTitle.setTypeface(null, Typeface.BOLD); appTitle.setGravity(Gravity.CENTER_VERTICAL); header.addView(appTitle, new LinearLayout.LayoutParams(0, dp(48), 1));
        header.addView(text("● Offline", 12, Color.rgb(153, 246, 228)));
        Button menu = secondary("☰", this::appMenu); menu.setContentDescription("Menu Canvasing"); menu.setTextColor(Color.WHITE); menu.setBackground(bg(INK, 8)); menu.setTextSize(24);
        header.addView(menu, new LinearLayout.LayoutParams(dp(48), dp(48))); root.addView(header);
        // The ScrollView takes the remaining height through weight 1, which leaves room for the
        // navigation bar or the form's save bar that callers add to root after it.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        body = column(); body.setPadding(dp(16), dp(12), dp(16), dp(16)); scroll.addView(body);
        TextView heading = text(title, 23, INK); heading.setTypeface(null, Typeface.BOLD); body.addView(heading); body.addView(text(subtitle, 13, MUTED));
    }
    /**
     * Added to root after the ScrollView, so it stays pinned at the bottom while body scrolls.
     */
    void navigation(String active) {
        LinearLayout nav = new LinearLayout(this); nav.setBaselineAligned(false); nav.setPadding(dp(10), dp(6), dp(10), dp(6)); nav.setElevation(dp(8)); nav.setBackgroundColor(Color.WHITE);
        String[] labels = {"Canvasing", "+ Tambah", "Cadangan"}; Runnable[] actions = {this::home, this::newRecord, this::backups};
        for (int i = 0; i < 3; i++) {
            Button item = secondary(labels[i], actions[i]); item.setTextSize(13); item.setMinWidth(0);
            if (labels[i].equals(active)) item.setBackground(bg(Color.rgb(220, 245, 241), 12));
            // The add button always gets the filled teal style, which overrides the active
            // highlight, so it looks the same on every screen.
            if (i == 1) { item.setBackground(bg(TEAL, 24)); item.setTextColor(Color.WHITE); }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1); params.setMargins(dp(3), 0, dp(3), 0); nav.addView(item, params);
        }
        root.addView(nav, new LinearLayout.LayoutParams(MATCH_PARENT, dp(64)));
    }

    /**
     * An existing draft blocks a fresh form. Discarding commits the draft removal before
     * cleanupPhotos, so photos only the draft used are no longer counted as in use; continuing
     * opens the draft unchanged.
     */
    void newRecord() { if (prefs.contains("body")) new AlertDialog.Builder(this).setTitle("Masih ada draf").setMessage("Lanjutkan draf atau buang untuk membuat catatan baru.").setNegativeButton("Kembali", null).setNeutralButton("Buang draf", (v, w) -> { prefs.edit().remove("body").commit(); cleanupPhotos(); edit(new JSONObject()); }).setPositiveButton("Lanjutkan", (v, w) -> resumeDraft()).show(); else edit(new JSONObject()); }

    /**
     * A draft string that fails to parse shows an error dialog instead of opening a form.
     */
    void resumeDraft() { try { edit(new JSONObject(prefs.getString("body", "{}"))); } catch (Exception e) { error(e); } }

    /**
     * Clearing form, editing and fields first makes persistDraft do nothing until a form is built
     * again.
     */
    void home() {
        form = false; editing = null; fields.clear(); frame("Daftar Target Canvasing", "Catatan properti Anda, tersimpan di HP."); homeScreen = true;
        if (prefs.contains("body")) body.addView(secondary("Lanjutkan catatan belum tersimpan", this::resumeDraft));
        EditText search = new EditText(this); search.setSingleLine(); search.setTextSize(16); search.setHint("Cari nama, alamat, atau kontak"); search.setTextColor(INK);
        search.setHintTextColor(MUTED); search.setPadding(dp(14), dp(12), dp(14), dp(12)); search.setBackground(outlined(Color.WHITE, 12)); search.setContentDescription("Cari canvasing");
        body.addView(search, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)));
        // Toggling the view style saves the choice and rebuilds the whole home screen, because the
        // card layout is chosen per card inside renderList.
        Button filterBtn = secondary("Filter", this::filters); Button viewBtn = secondary(compact ? "Tampilan: Daftar" : "Tampilan: Kartu", () -> { compact = !compact; getSharedPreferences("ui", MODE_PRIVATE).edit().putBoolean("compact", compact).apply(); home(); });
        filterBtn.setTextSize(12); viewBtn.setTextSize(12); pair(body, filterBtn, viewBtn);
        count = text("", 13, MUTED); body.addView(count); list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        // Any change to the search text resets to the first page and redraws only the list, so the
        // search field stays in place with its focus.
        body.addView(list); search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){query=s.toString();page=0;renderList();}public void afterTextChanged(Editable s){}}); search.setText(query); renderList(); navigation("Canvasing");
    }
    /**
     * Both actions go through the system document UI: export creates a file under request 12 and
     * restore opens a ZIP under request 13, and both results are handled in onActivityResult.
     */
    void backups() {
        form = false; frame("Cadangan data", "Simpan salinan catatan dan foto Anda."); body.addView(button("Ekspor cadangan data & foto", this::export));
        body.addView(button("Pulihkan cadangan", () -> new AlertDialog.Builder(this).setTitle("Pulihkan cadangan?").setMessage("Catatan dari ZIP ditambahkan sebagai salinan baru. Data yang ada tidak ditimpa.").setNegativeButton("Batal", null).setPositiveButton("Pilih ZIP", (d,w)->startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/zip").addCategory(Intent.CATEGORY_OPENABLE),13)).show()));
        body.addView(text("Cadangkan secara berkala. Menghapus aplikasi juga menghapus data lokalnya.", 12, MUTED)); navigation("Cadangan");
    }
    // Shows 20 records per page.
    void renderList() {
        list.removeAllViews(); int shown = 0;
        // Every filtered record raises shown, but views are built only for 1-based positions
        // inside the page window; for page 1 that is positions 21 to 40. After the loop shown
        // holds the total match count, which the label and the next-page test use.
        for (JSONObject item : Records.filter(store.all(), query, statusFilter, typeFilter, favoritesOnly, dateFrom, dateUntil, sortOrder)) if (++shown > page*20 && shown <= (page+1)*20) {
            LinearLayout card = column(); card.setBackground(outlined(Color.WHITE, 16)); card.setClipToOutline(true); card.setElevation(dp(2));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); cp.setMargins(dp(1),dp(2),dp(1),dp(14)); list.addView(card,cp);
            // This local body shadows the field. Cards are horizontal in compact mode, with a 100
            // dp photo beside the text, and vertical otherwise, with a full-width 210 dp photo.
            LinearLayout body = new LinearLayout(this); body.setOrientation(compact? LinearLayout.HORIZONTAL:LinearLayout.VERTICAL); card.addView(body);
            JSONArray arr = item.optJSONArray("photos"); FrameLayout imageFrame = new FrameLayout(this); imageFrame.setBackgroundColor(Color.rgb(226,232,240));
            body.addView(imageFrame, compact ? new LinearLayout.LayoutParams(dp(100),dp(140)) : new LinearLayout.LayoutParams(MATCH_PARENT,dp(210)));
            // Only the first photo path is shown on the card; the badge added below reports the
            // total count.
            if (arr!=null&&arr.length()>0) imageFrame.addView(photo(arr.optString(0), compact?140:210), new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); else { TextView none = text("Belum ada foto", 13, MUTED); none.setGravity(Gravity.CENTER); imageFrame.addView(none, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); }
            TextView pill = text(item.optString("status", STATUS[0]), 11, TEAL); pill.setTypeface(null,Typeface.BOLD); pill.setPadding(dp(8),dp(5),dp(8),dp(5)); pill.setBackground(bg(Color.rgb(240,253,250),8));
            // In compact mode the status pill overlays the photo; in card mode the same pill goes
            // into details further down, so it always has exactly one parent.
            if (compact) { FrameLayout.LayoutParams status = new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.TOP|Gravity.START); status.setMarginStart(dp(12)); status.setMarginEnd(dp(12)); status.topMargin=dp(12); imageFrame.addView(pill, status); }
            if (!compact) {
                // Favorite and overflow buttons appear only in card mode. toggleFavorite saves and
                // redraws the list, so the heart updates after a tap.
                Button favorite = secondary(item.optBoolean("favorite") ? "♥" : "♡", () -> toggleFavorite(item)); favorite.setTextSize(22); favorite.setContentDescription(item.optBoolean("favorite") ? "Hapus dari favorit" : "Tambah ke favorit");
                FrameLayout.LayoutParams favoriteParams = new FrameLayout.LayoutParams(dp(48),dp(48),Gravity.TOP|Gravity.START); favoriteParams.setMarginStart(dp(10)); favoriteParams.topMargin=dp(10); imageFrame.addView(favorite, favoriteParams);
                Button overflow = secondary("⋮", () -> actions(item)); overflow.setContentDescription("Aksi canvasing");
                FrameLayout.LayoutParams overflowParams = new FrameLayout.LayoutParams(dp(48),dp(48),Gravity.TOP|Gravity.END); overflowParams.setMarginEnd(dp(10)); overflowParams.topMargin=dp(10); imageFrame.addView(overflow, overflowParams);
            }
            // Tapping the photo area opens the gallery at the first photo; gallery returns at once
            // when there are none.
            imageFrame.setOnClickListener(v -> gallery(arr, 0));
            if (arr!=null&&arr.length()>0){TextView badge=text(arr.length()+" foto",11,Color.WHITE);badge.setPadding(dp(8),dp(3),dp(8),dp(3));badge.setBackground(bg(INK,8));FrameLayout.LayoutParams bp=new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.BOTTOM|Gravity.END);bp.setMarginEnd(dp(10));bp.bottomMargin=dp(10);imageFrame.addView(badge,bp);}
            LinearLayout details = column(); details.setPadding(dp(14),dp(8),dp(14),dp(8)); body.addView(details, compact ? new LinearLayout.LayoutParams(0,WRAP_CONTENT,1) : new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
            if (!compact) details.addView(pill, new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));
            details.addView(text(item.optString("type", "Jual").toUpperCase(Locale.ROOT), 11, TEAL));
            TextView name = text(item.optString("name"), 17, INK); name.setTypeface(null,Typeface.BOLD); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); details.addView(name);
            TextView address = text(item.optString("address").isEmpty()?"Alamat belum diisi":item.optString("address"), 13, MUTED); address.setMaxLines(2); address.setEllipsize(TextUtils.TruncateAt.END); details.addView(address);
            if (!compact) {
                if (!item.optString("vendor").isEmpty()) details.addView(text("Vendor: " + item.optString("vendor"), 13, INK));
                for (String phone : Records.phones(item)) details.addView(secondary(phone, () -> phoneMenu(phone)));
                // The timestamp comes from Records.created and is formatted with Indonesian month
                // names.
                details.addView(text(new SimpleDateFormat("dd MMM yyyy • HH:mm", Locale.forLanguageTag("id")).format(new Date(Records.created(item))),11,MUTED));
            }
            LinearLayout actions = column(); actions.setPadding(dp(12),0,dp(12),dp(4)); pair(actions, button("Detail", () -> detail(item)), secondary("Ubah", () -> editRecord(item)));
            // The map button appears only when there is an address or coordinates for map to
            // search with.
            if (!item.optString("address").isEmpty()||!item.optString("location").isEmpty()) actions.addView(secondary("Lihat Titik Lokasi",()->map(item)));
            // The status button shows the current status, or STATUS[0] when there is none;
            // changeStatus saves and then returns home.
            pair(actions, secondary(item.optString("status",STATUS[0])+" ▾",()->changeStatus(item)), secondary("Aksi ⋮",()->actions(item))); card.addView(actions);
            body.setOnClickListener(v -> detail(item));
        }
        // The count is all matches, not just this page; for example 45 matches viewed on page
        // index 1 read "45 properti • Halaman 2".
        count.setText(shown+" properti • Halaman "+(page+1)+(favoritesOnly?" • Favorit":""));
        if (page>0) list.addView(button("Halaman sebelumnya",()->{page--;renderList();}));
        // The next button appears only while matches go past the current page end; with 45
        // matches, pages 0 (end 20) and 1 (end 40) show it, page 2 (end 60) does not.
        if (shown>(page+1)*20) list.addView(button("Halaman berikutnya",()->{page++;renderList();}));
        // The message depends on whether a query or any filter is set, so a user who has records
        // but a narrow filter is not told the list is empty.
        if (shown==0) list.addView(text(query.isEmpty()&&statusFilter.isEmpty()&&typeFilter.isEmpty()&&!favoritesOnly&&dateFrom==0&&dateUntil==0?"Belum ada canvasing. Ketuk + Tambah untuk mencatat properti pertama.":"Tidak ada catatan yang cocok. Ubah pencarian atau filter status.",16,MUTED));
    }
    /**
     * Passes 900 to Photos.thumbnail regardless of display height. Any read or decode failure
     * leaves the image empty with a different content description instead of throwing.
     */
    ImageView photo(String path, int height) { ImageView view = new ImageView(this); view.setContentDescription("Foto properti"); view.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(height))); view.setScaleType(ImageView.ScaleType.CENTER_CROP); try { view.setImageBitmap(Photos.thumbnail(PhotoStorage.read(this, path),900)); } catch (Exception e) { view.setContentDescription("Foto tidak tersedia"); } return view; }
    /**
     * Works on the same JSONObject the caller passed, so status and favorite changes from here
     * modify that object before store.save.
     */
    void detail(JSONObject item) {
        form=false; frame(item.optString("name"), item.optString("type")+" • "+item.optString("status")); JSONArray arr=item.optJSONArray("photos");
        if(arr!=null) for(int i=0;i<arr.length();i++){ImageView v=photo(arr.optString(i),240); v.setBackground(bg(Color.WHITE,14));v.setClipToOutline(true);int p=i;v.setOnClickListener(x->gallery(arr,p));body.addView(v);}
        // Only non-empty fields get a label and value row. Phone buttons and the map button go
        // below the panel, and the map button appears only when an address or coordinates exist.
        LinearLayout panel=column(); panel.setPadding(dp(16),dp(12),dp(16),dp(12)); panel.setBackground(outlined(Color.WHITE,14)); LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); pp.setMargins(0,dp(12),0,dp(12)); body.addView(panel,pp); String[][] rows={{"address","Alamat"},{"vendor","Nama pemilik"},{"facing","Hadap"},{"location","Koordinat GPS"},{"notes","Catatan"}}; for(String[] r:rows) if(!item.optString(r[0]).isEmpty()){panel.addView(text(r[1],12,MUTED));panel.addView(text(item.optString(r[0]),16,INK));} for(String phone:Records.phones(item)) body.addView(secondary(phone,()->phoneMenu(phone))); if(!item.optString("address").isEmpty()||!item.optString("location").isEmpty()) body.addView(secondary("Lihat Titik Lokasi",()->map(item)));
        // Status history is listed newest first by walking the array backwards. Entries that are
        // not objects are skipped, the reason and actor lines appear only when present, and the
        // source value picks the actor line's prefix.
        section("Riwayat Status"); JSONArray history=item.optJSONArray("history"); if(history==null||history.length()==0) body.addView(text("Belum ada perubahan status.",13,MUTED)); else for(int i=history.length()-1;i>=0;i--){JSONObject old=history.optJSONObject(i); if(old!=null){body.addView(text(old.optString("from")+" → "+old.optString("to"),14,INK)); if(!old.optString("reason").isEmpty()) body.addView(text("Alasan: "+old.optString("reason"),14,MUTED)); if(!old.optString("actor").isEmpty()) body.addView(text((old.optString("source").equals("Rennevel")?"Diubah di Rennevel oleh ":"Diubah oleh ")+old.optString("actor"),13,MUTED)); body.addView(text(dateLabel(old.optLong("time")),12,MUTED));}}
        pair(body, button("Ubah status", ()->changeStatus(item)), secondary("Edit", ()->editRecord(item))); body.addView(secondary("Bagikan", ()->shareRecord(item))); body.addView(secondary("Hapus catatan", ()->deleteRecord(item))); body.addView(secondary("Kembali", this::home));
    }
    /**
     * Only one draft may exist. A draft for another record sends the user home to finish it, a
     * draft for this record reopens with its unsaved edits, and otherwise a deep copy made through
     * toString is edited, so the caller's object is untouched until save.
     */
    void editRecord(JSONObject item) { try { if (prefs.contains("body")) { JSONObject draft = new JSONObject(prefs.getString("body", "{}")); if (!draft.optString("id").equals(item.optString("id"))) { new AlertDialog.Builder(this).setTitle("Selesaikan draf dahulu").setMessage("Ada catatan lain yang belum disimpan. Lanjutkan dari halaman utama.").setPositiveButton("Ke halaman utama", (w,i)->home()).show(); return; } edit(draft); } else edit(new JSONObject(item.toString())); } catch (Exception e) { error(e); } }
    /**
     * Each field is registered in fields under its JSON key, which collect writes back. Every
     * keystroke saves the draft, and the watcher is attached after setText so the prefilled value
     * does not trigger a save.
     */
    void input(String key,String label,boolean multi){TextView lv=text(label,13,INK);body.addView(lv); EditText e=new EditText(this);e.setId(View.generateViewId());lv.setLabelFor(e.getId());e.setTextSize(16);e.setText(editing.optString(key));e.setSingleLine(!multi);e.setMinLines(multi?2:1);e.setPadding(dp(12),dp(12),dp(12),dp(12));e.setBackground(outlined(Color.WHITE,10));e.setTextColor(INK);e.setHintTextColor(MUTED);body.addView(e,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));fields.put(key,e);e.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence a,int b,int c,int d){}public void onTextChanged(CharSequence a,int b,int c,int d){persistDraft();}public void afterTextChanged(Editable a){}});if(key.equals("phone"))e.setInputType(android.text.InputType.TYPE_CLASS_PHONE);}
    /**
     * Preselects the stored value by index; a missing or unknown value gives indexOf -1, which is
     * clamped to 0 so the first option shows. The selection callback can fire after layout, which
     * is why persistDraft checks form and formReady.
     */
    Spinner select(String key,String label,String[] values){TextView lv=text(label,13,INK);body.addView(lv); Spinner s=new Spinner(this);s.setId(View.generateViewId());lv.setLabelFor(s.getId());s.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,values));s.setSelection(Math.max(0,Arrays.asList(values).indexOf(editing.optString(key))));s.setBackground(outlined(Color.WHITE,10));body.addView(s,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48)));s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int i,long id){persistDraft();}public void onNothingSelected(AdapterView<?> p){}});return s;}
    /**
     * Builds the form in a required order: formReady is cleared first, editing and photos are set
     * before input and select read them, and phoneInputs is cleared before phoneFields fills it.
     * The title depends on whether the record has an id. The save bar goes on root after the
     * ScrollView so it stays pinned, and only once every widget exists is formReady set and the
     * draft written once.
     */
    void edit(JSONObject item){formReady=false;editing=item;photos=item.optJSONArray("photos");if(photos==null)photos=new JSONArray();fields.clear();phoneInputs.clear();frame(item.has("id")?"Ubah Canvasing":"Tambah Canvasing","Foto dulu, lengkapi informasi, lalu simpan.");form=true;photoRow=new LinearLayout(this);photoRow.setOrientation(LinearLayout.VERTICAL);pair(body,button("Kamera",this::camera),secondary("Galeri",this::choosePhotos));section("Informasi properti");input("name","Nama properti *",false);type=select("type","Transaksi",TYPES);status=select("status","Status",STATUS);input("address","Alamat",true);section("Kontak pemilik");input("vendor","Nama vendor / pemilik",false);phoneFields(item);section("Detail lokasi");facing=select("facing","Hadap",FACING);input("location","Koordinat GPS",false);body.addView(secondary("Ambil lokasi saat ini",this::location));input("notes","Catatan",true);section("Preview Foto");body.addView(photoRow);renderPhotos();LinearLayout save=column();save.setPadding(dp(16),dp(4),dp(16),dp(4));save.setBackgroundColor(Color.WHITE);save.setElevation(dp(8));save.addView(button("Simpan properti",this::save));root.addView(save);body.addView(button("Kembali • simpan draf",()->{persistDraft();home();}));formReady=true;persistDraft();}
    /**
     * Removing a photo drops its path from the array only; the file stays until cleanupPhotos
     * finds it unreferenced. Each remove button captures its index, and that index stays correct
     * because the whole row is rebuilt after every removal.
     */
    void renderPhotos(){photoRow.removeAllViews();if(photos.length()==0){TextView e=text("Foto properti\nAmbil foto papan atau bangunan",14,MUTED);e.setGravity(Gravity.CENTER);e.setBackground(outlined(Color.WHITE,14));photoRow.addView(e,new LinearLayout.LayoutParams(MATCH_PARENT,dp(100)));}for(int i=0;i<photos.length();i++){ImageView image=photo(photos.optString(i),180);int p=i;image.setOnClickListener(v->gallery(photos,p));photoRow.addView(image);photoRow.addView(secondary("Lepas foto "+(i+1),()->{photos.remove(p);renderPhotos();persistDraft();}));}}
    /**
     * Writes the widget values into editing in place and returns that same object. Phones are
     * trimmed, blanks skipped and duplicates removed in first-seen order; inputs 0812, blank,
     * 0812, 0813 give phones [0812, 0813] and phone 0812, and with no numbers phone becomes an
     * empty string.
     */
    JSONObject collect()throws JSONException{for(Map.Entry<String,EditText> e:fields.entrySet())editing.put(e.getKey(),e.getValue().getText().toString().trim());JSONArray phones=new JSONArray();java.util.LinkedHashSet<String> unique=new java.util.LinkedHashSet<>();for(EditText phone:phoneInputs)if(!phone.getText().toString().trim().isEmpty())unique.add(phone.getText().toString().trim());for(String value:unique)phones.put(value);editing.put("phones",phones);editing.put("phone",phones.optString(0));editing.put("photos",photos);editing.put("type",type.getSelectedItem());editing.put("status",status.getSelectedItem());editing.put("facing",facing.getSelectedItem());return editing;}
    // Keeps the draft only while it holds something worth restoring.
    void persistDraft(){if(!form||!formReady||type==null)return;try{JSONObject draft=collect();boolean useful=draft.has("id")||photos.length()>0||type.getSelectedItemPosition()!=0||status.getSelectedItemPosition()!=0||facing.getSelectedItemPosition()!=0;for(EditText field:fields.values())useful|=!field.getText().toString().trim().isEmpty();for(EditText phone:phoneInputs)useful|=!phone.getText().toString().trim().isEmpty();if(useful)prefs.edit().putString("body",draft.toString()).commit();else prefs.edit().remove("body").commit();}catch(Exception e){error(e);}}
    /**
     * Saves the draft whenever the activity leaves the foreground, including when a picker or the
     * camera opens.
     */
    @Override protected void onPause(){persistDraft();super.onPause();}

    /**
     * Asks for a rejection reason only when the status changes into Ditolak compared with the
     * stored record of the same id. Saving a record that was already rejected skips the prompt,
     * and cancelling the prompt leaves the form unsaved.
     */
    void save(){try{JSONObject item=collect();JSONObject before=store.find(item.optString("id"));if(item.optString("status").equals("Ditolak")&&(before==null||!before.optString("status").equals("Ditolak")))rejection(reason->{try{editing.put("rejectReason",reason);commitSave();}catch(Exception e){error(e);}});else commitSave();}catch(Exception e){error(e);}}
    /**
     * Collects again so a rejection reason just put into editing is kept. The name needs at least
     * 2 trimmed characters. The draft is removed before cleanupPhotos, so photos dropped from this
     * record while editing become unreferenced and are removed.
     */
    void commitSave(){try{JSONObject item=collect();if(item.optString("name").length()<2){fields.get("name").setError("Isi nama minimal 2 karakter");fields.get("name").requestFocus();return;}store.save(item);prefs.edit().remove("body").commit();form=false;cleanupPhotos();home();Toast.makeText(this,"Tersimpan di HP",Toast.LENGTH_SHORT).show();}catch(Exception e){error(e);}}

    /**
     * The draft and a mediaPending flag are committed before leaving, so if the process dies
     * finishStartup reopens the form and the result lands in it. On API 33 and later the system
     * photo picker is used when something handles it, capped at 20 or the device limit if that is
     * lower; otherwise a multi-select content chooser opens.
     */
    void choosePhotos(){persistDraft();prefs.edit().putBoolean("mediaPending",true).commit();Intent intent=new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);if(Build.VERSION.SDK_INT>=33){Intent picker=new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*").putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,Math.min(20,MediaStore.getPickImagesMaxLimit()));if(picker.resolveActivity(getPackageManager())!=null)intent=picker;}try{startActivityForResult(intent,11);}catch(ActivityNotFoundException e){prefs.edit().remove("mediaPending").commit();error(new IOException("Pemilih foto tidak tersedia. Gunakan tombol Ambil foto.",e));}}
    /**
     * The capture URI uses the app's own photos authority with read and write grants, and ClipData
     * carries those grants to the camera app. If the camera cannot start, mediaPending is cleared
     * so startup will not reopen the form for a result that will never come.
     */
    void camera(){persistDraft();prefs.edit().putBoolean("mediaPending",true).commit();try{Uri uri=Uri.parse("content://"+getPackageName()+".photos/capture.jpg");Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);intent.setClipData(ClipData.newRawUri("Foto",uri));startActivityForResult(intent,10);}catch(Exception e){prefs.edit().remove("mediaPending").commit();error(e);}}
    /**
     * Copies without metadata stamping; gallery imports go this way.
     */
    String copyPhoto(InputStream in) throws Exception { return copyPhoto(in, false); }

    // Copies at most 50 MB, then checks that the result decodes as an image.
    String copyPhoto(InputStream in, boolean stamp)throws Exception{String name="photos/"+UUID.randomUUID()+".jpg";File out;try{out=PhotoStorage.destination(this, name);}catch(Exception e){if(in!=null)try{in.close();}catch(IOException ignored){}throw e;}try(InputStream source=in;OutputStream sink=new FileOutputStream(out)){byte[] b=new byte[65536];long total=0;for(int n;(n=source.read(b))!=-1;){total+=n;if(total>50*1024*1024)throw new IOException("Foto melebihi 50 MB");sink.write(b,0,n);}}catch(Exception e){out.delete();throw e;}BitmapFactory.Options check=new BitmapFactory.Options();check.inJustDecodeBounds=true;BitmapFactory.decodeFile(out.getPath(),check);if(check.outWidth<=0||check.outHeight<=0){out.delete();throw new IOException("Format foto tidak dapat dibaca di HP ini");}if(stamp){try{PhotoMetadata.stamp(out);}catch(Exception e){out.delete();throw e;}}return name;}
    void photosImported(int count) { Toast.makeText(this, count+" foto berhasil ditambahkan ke draf.", Toast.LENGTH_LONG).show(); }
    void importPhotos(List<Uri> uris){importPhotos(uris,false);}
    /**
     * Copies each URI on a worker thread and stops at the first failure. Paths copied before the
     * failure are still added to the draft and the error is shown afterwards. If the activity was
     * destroyed in the meantime the copied files are deleted, since no draft refers to them. The
     * stamp flag applies to every file in the batch.
     */
    @SuppressWarnings("deprecation") void importPhotos(List<Uri> uris, boolean applyStamp){ProgressDialog progress=new ProgressDialog(this);progress.setMessage("Menyimpan foto di HP…");progress.setCancelable(false);progress.show();new Thread(()->{List<String> paths=new ArrayList<>();Exception failure=null;try{for(Uri uri:uris)paths.add(copyPhoto(getContentResolver().openInputStream(uri),applyStamp));}catch(Exception e){failure=e;}final Exception done=failure;runOnUiThread(()->{if(isDestroyed()){for(String path:paths)try{PhotoStorage.read(this,path).delete();}catch(IOException ignored){}return;}for(String path:paths)photos.put(path);persistDraft();renderPhotos();progress.dismiss();if(done!=null)error(done);else if(!paths.isEmpty())photosImported(paths.size());});}, "local-photo-import").start();}
    // Results that arrive before startup has finished are replayed afterwards.
    @SuppressWarnings("deprecation") @Override protected void onActivityResult(int request,int result,Intent data){if(!startupReady){pendingStartupResults.add(()->onActivityResult(request,result,data));return;}super.onActivityResult(request,result,data);if(request==10||request==11)prefs.edit().remove("mediaPending").commit();if(result==RESULT_OK)try{if(request==10)importPhotos(Collections.singletonList(Uri.fromFile(new File(getCacheDir(),"capture.jpg"))),true);else if(request==11){List<Uri> uris=new ArrayList<>();if(data.getClipData()!=null)for(int i=0;i<data.getClipData().getItemCount();i++)uris.add(data.getClipData().getItemAt(i).getUri());else uris.add(data.getData());importPhotos(uris);}else if(request==14){String photo=prefs.getString("exportPhoto","");if(!photo.matches("photos/[a-zA-Z0-9-]+\\.jpg"))throw new IOException("Foto tidak valid");Uri output=data.getData();work("Menyimpan foto…",()->{try(InputStream input=new FileInputStream(PhotoStorage.read(this,photo));OutputStream stored=getContentResolver().openOutputStream(output)){byte[] b=new byte[65536];for(int n;(n=input.read(b))!=-1;)stored.write(b,0,n);}prefs.edit().remove("exportPhoto").apply();return "Foto tersimpan";});}else if(request==12){Uri output=data.getData();work("Menyimpan cadangan…",()->{backup(output);return "Cadangan berhasil diekspor";});}else if(request==13){Uri backup=data.getData();work("Memulihkan cadangan…",()->Backup.restore(this,store,getContentResolver().openInputStream(backup))+" catatan dipulihkan");}}catch(Exception e){error(e);}}
    /**
     * Without fine location permission it requests both location permissions and returns;
     * onRequestPermissionsResult calls back here when the request is granted. Updates come from
     * GPS only, every second with no distance minimum, and the listener unregisters on the first
     * fix. The fix is written only while the same form's location field is on screen, checked by
     * identity against the EditText captured here. A 60 second timer removes the listener either
     * way and warns only if nothing was found and that form is still open.
     */
    void location(){if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},20);return;}LocationManager manager=(LocationManager)getSystemService(LOCATION_SERVICE);if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)){new AlertDialog.Builder(this).setMessage("Aktifkan lokasi/GPS HP, lalu coba lagi.").setPositiveButton("OK",null).show();return;}Toast.makeText(this,"Mencari GPS. Tunggu di area terbuka.",Toast.LENGTH_LONG).show();EditText target=fields.get("location");boolean[] found={false};LocationListener listener=new LocationListener(){public void onLocationChanged(Location l){found[0]=true;if(form&&fields.get("location")==target)target.setText(l.getLatitude()+", "+l.getLongitude());manager.removeUpdates(this);}public void onStatusChanged(String p,int s,Bundle e){}public void onProviderEnabled(String p){}public void onProviderDisabled(String p){}};manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000,0,listener);new Handler().postDelayed(()->{manager.removeUpdates(listener);if(!found[0]&&form&&fields.get("location")==target&&!isDestroyed())Toast.makeText(this,"GPS belum ditemukan. Coba di area terbuka atau isi koordinat manual.",Toast.LENGTH_LONG).show();},60000);}
    /**
     * Only the first result, for fine location, decides; granting coarse location alone still
     * shows the refusal toast.
     */
    @SuppressWarnings("deprecation") @Override public void onRequestPermissionsResult(int request,String[] permissions,int[] results){super.onRequestPermissionsResult(request,permissions,results);if(request==20&&results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED)location();else if(request==20)Toast.makeText(this,"Izin lokasi tidak diberikan. Alamat dan koordinat tetap bisa diisi manual.",Toast.LENGTH_LONG).show();}
    /**
     * The suggested file name embeds the current time formatted as yyyyMMdd-HHmm with Locale.ROOT;
     * the chosen document comes back under request 12.
     */
    void export(){startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/zip").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,"canvassing-go-"+new SimpleDateFormat("yyyyMMdd-HHmm",Locale.ROOT).format(new Date())+".zip"),12);}
    /**
     * Writes records.json first, holding format 1 and every record indented by 2, then one entry
     * per distinct photo path named by that path, so a photo shared by two records is stored once.
     * A photo that cannot be read throws, and work shows the error.
     */
    void backup(Uri uri)throws Exception{try(ZipOutputStream out=new ZipOutputStream(getContentResolver().openOutputStream(uri))){JSONArray all=new JSONArray();Set<String> images=new HashSet<>();for(JSONObject item:store.all()){all.put(item);JSONArray a=item.optJSONArray("photos");if(a!=null)for(int i=0;i<a.length();i++)images.add(a.getString(i));}JSONObject manifest=new JSONObject().put("format",1).put("records",all);out.putNextEntry(new ZipEntry("records.json"));out.write(manifest.toString(2).getBytes(StandardCharsets.UTF_8));out.closeEntry();for(String image:images){out.putNextEntry(new ZipEntry(image));try(InputStream input=new FileInputStream(PhotoStorage.read(this, image))){byte[]b=new byte[65536];for(int n;(n=input.read(b))!=-1;)out.write(b,0,n);}out.closeEntry();}}}
    /**
     * On success it always rebuilds home before the toast, which also refreshes the list after a
     * restore. Failures only dismiss the dialog and show the error, leaving the current screen in
     * place.
     */
    void work(String message,Job job){ProgressDialog progress=new ProgressDialog(this);progress.setMessage(message);progress.setCancelable(false);progress.show();new Thread(()->{try{String success=job.run();runOnUiThread(()->{if(isDestroyed())return;progress.dismiss();home();Toast.makeText(this,success,Toast.LENGTH_LONG).show();});}catch(Exception e){runOnUiThread(()->{if(isDestroyed())return;progress.dismiss();error(e);});}}, "local-backup").start();}
    /**
     * Collects the photo paths used by every stored record and by the current draft, then passes
     * that set to PhotoStorage.cleanup. If the draft cannot be parsed it returns without cleaning,
     * because photos used only by the draft could not be added to the set.
     */
    void cleanupPhotos(){Set<String> used=new HashSet<>();List<JSONObject> records=store.all();try{if(prefs.contains("body"))records.add(new JSONObject(prefs.getString("body","{}")));}catch(JSONException e){return;}for(JSONObject item:records){JSONArray a=item.optJSONArray("photos");if(a!=null)for(int i=0;i<a.length();i++)used.add(a.optString(i));}PhotoStorage.cleanup(this, used);}
    /**
     * Shows the exception message itself, which is why the file code throws IOExceptions with
     * user-facing text; a null message gets a generic retry text instead.
     */
    void error(Exception e){new AlertDialog.Builder(this).setTitle("Belum berhasil").setMessage(e.getMessage()==null?"Silakan coba lagi. Data yang tersimpan tetap aman.":e.getMessage()).setPositiveButton("OK",null).show();}
    /**
     * Formats a day with Indonesian month names, for history entries and the filter date buttons.
     */
    String dateLabel(long milliseconds) { return new SimpleDateFormat("dd MMM yyyy", Locale.forLanguageTag("id")).format(new Date(milliseconds)); }
    /**
     * Unlike select it has no listener; filters reads the selection only when the dialog is
     * applied. A selected index of -1 is clamped to 0.
     */
    Spinner choice(LinearLayout parent, String label, String[] values, int selected) { parent.addView(text(label, 13, MUTED)); Spinner spinner=new Spinner(this); spinner.setContentDescription(label); spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values)); spinner.setSelection(Math.max(0, selected)); spinner.setBackground(outlined(Color.WHITE,10)); parent.addView(spinner,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48))); return spinner; }
    /**
     * Prepends a catch-all option and shifts every index by one; withAll on STATUS puts the
     * catch-all at 0 and Belum dihubungi at 1, which is why filters reads position 0 as no filter.
     */
    String[] withAll(String first, String[] values) { String[] result=new String[values.length+1]; result[0]=first; System.arraycopy(values,0,result,1,values.length); return result; }
    /**
     * The dialog edits local copies, the range array and the spinners, and touches the activity
     * fields only on apply. The positive button is rewired in the show listener so an invalid
     * range keeps the dialog open with a toast. The same day for both ends passes, because the end
     * is stored one day later. The end button shows dateUntil minus 1 ms so its label is the
     * chosen day. Reset clears every filter except the search query.
     */
    void filters(){LinearLayout panel=column();panel.setPadding(dp(20),dp(8),dp(20),dp(8));String[] statusValues=withAll("Semua status",STATUS),typeValues=withAll("Semua tipe",TYPES);Spinner statusFilter=choice(panel,"Status",statusValues,Arrays.asList(statusValues).indexOf(this.statusFilter));Spinner typeFilter=choice(panel,"Tipe",typeValues,Arrays.asList(typeValues).indexOf(this.typeFilter));Spinner sorting=choice(panel,"Urutkan berdasarkan",new String[]{"Ditambahkan terbaru","Ditambahkan terlama","Terakhir diubah","Paling lama diubah"},sortOrder);CheckBox starred=new CheckBox(this);starred.setText("Hanya favorit");starred.setChecked(favoritesOnly);panel.addView(starred);long[] range={dateFrom,dateUntil};Button from=secondary(dateFrom==0?"Dari tanggal":dateLabel(dateFrom),()->{}),until=secondary(dateUntil==0?"Sampai tanggal":dateLabel(dateUntil-1),()->{});from.setOnClickListener(v->pickDate(from,range,0));until.setOnClickListener(v->pickDate(until,range,1));pair(panel,from,until);ScrollView scroll=new ScrollView(this);scroll.addView(panel);AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Filter Canvasing").setView(scroll).setNegativeButton("Batal",null).setNeutralButton("Reset",(dialogInterface,which)->{this.statusFilter="";this.typeFilter="";favoritesOnly=false;dateFrom=0;dateUntil=0;sortOrder=0;page=0;home();}).setPositiveButton("Terapkan",null).create();dialog.setOnShowListener(opened->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked->{if(range[0]>0&&range[1]>0&&range[0]>=range[1]){Toast.makeText(this,"Tanggal akhir harus sama atau setelah tanggal awal",Toast.LENGTH_LONG).show();return;}this.statusFilter=statusFilter.getSelectedItemPosition()==0?"":statusFilter.getSelectedItem().toString();this.typeFilter=typeFilter.getSelectedItemPosition()==0?"":typeFilter.getSelectedItem().toString();favoritesOnly=starred.isChecked();sortOrder=sorting.getSelectedItemPosition();dateFrom=range[0];dateUntil=range[1];page=0;dialog.dismiss();home();}));dialog.show();}
    // The end date is stored as the start of the following day, so the range is exclusive.
    void pickDate(Button target, long[] range, int which) { Calendar calendar=Calendar.getInstance(); if(range[which]>0)calendar.setTimeInMillis(range[which]-(which==1?1:0)); new DatePickerDialog(this,(picker,year,month,day)->{Calendar selected=Calendar.getInstance();selected.clear();selected.set(year,month,day);target.setText(dateLabel(selected.getTimeInMillis()));if(which==1)selected.add(Calendar.DATE,1);range[which]=selected.getTimeInMillis();},calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)).show(); }
    /**
     * Saves any open form's draft before navigating, since the chosen screen replaces the form
     * without going through its back button. The list and favorites entries clear filters first,
     * and favorites then turns favoritesOnly back on.
     */
    void appMenu(){new AlertDialog.Builder(this).setTitle("Canvassing Go").setItems(new String[]{"Ringkasan","Daftar canvasing","Favorit","Pilih banyak item","Cadangan"},(dialog,choice)->{if(form)persistDraft();if(choice==0)overview();else if(choice==1){clearListFilters();home();}else if(choice==2){clearListFilters();favoritesOnly=true;home();}else if(choice==3)bulkSelect();else if(choice==4)backups();}).setNegativeButton("Tutup",null).show();}
    /**
     * Clears the query and all filters and resets the page, but keeps sortOrder.
     */
    void clearListFilters(){query="";statusFilter="";typeFilter="";favoritesOnly=false;dateFrom=0;dateUntil=0;page=0;}
    /**
     * Counts records per status, treating a missing status as the first one; each count button
     * opens the list filtered to that status. The recent section shows the first four records in
     * the order store.all returns them.
     */
    void overview(){form=false;frame("Canvasing Overview","Ringkasan target dan tindak lanjut Anda.");List<JSONObject> list=store.all();body.addView(button("Semua target · "+list.size(),()->{clearListFilters();home();}));for(String value:STATUS)body.addView(secondary(value+" · "+list.stream().filter(item->value.equals(item.optString("status",STATUS[0]))).count(),()->{clearListFilters();statusFilter=value;home();}));section("Terakhir diperbarui");for(JSONObject item:list.subList(0,Math.min(4,list.size())))body.addView(secondary(item.optString("name"),()->detail(item)));navigation("Canvasing");}
    /**
     * Flips the flag on the given object and saves it. renderList reads store.all again, so the
     * new state appears only after a successful save.
     */
    void toggleFavorite(JSONObject item){try{item.put("favorite",!item.optBoolean("favorite"));store.save(item);renderList();}catch(Exception e){error(e);}}
    /**
     * The favorite entry's label follows the current flag; after toggleFavorite redraws the list,
     * home is rebuilt as well.
     */
    void actions(JSONObject item){new AlertDialog.Builder(this).setTitle(item.optString("name")).setItems(new String[]{"Detail","Edit","Bagikan data & foto",item.optBoolean("favorite")?"Hapus dari favorit":"Tambah ke favorit","Hapus"},(d,i)->{if(i==0)detail(item);else if(i==1)editRecord(item);else if(i==2)shareRecord(item);else if(i==3){toggleFavorite(item);home();}else if(i==4)deleteRecord(item);}).setNegativeButton("Tutup",null).show();}
    /**
     * After the delete, a draft with the same id is dropped so it cannot be resumed on its own,
     * and only then does cleanupPhotos run, so that draft's photos count as unused.
     */
    void deleteRecord(JSONObject item){new AlertDialog.Builder(this).setTitle("Hapus canvasing?").setMessage("Hapus “"+item.optString("name")+"” beserta foto lokalnya?").setNegativeButton("Batal",null).setPositiveButton("Hapus",(d,i)->{try{store.delete(item.optString("id"));if(prefs.contains("body")&&new JSONObject(prefs.getString("body","{}")).optString("id").equals(item.optString("id")))prefs.edit().remove("body").commit();cleanupPhotos();home();}catch(Exception e){error(e);}}).show();}
    /**
     * Picking the current status only closes the dialog. Moving to Ditolak first asks for a
     * reason, and cancelling that prompt leaves the status unchanged. An unknown stored status
     * gives index -1, so no item starts checked.
     */
    void changeStatus(JSONObject item){new AlertDialog.Builder(this).setTitle("Status canvasing").setSingleChoiceItems(STATUS,Arrays.asList(STATUS).indexOf(item.optString("status",STATUS[0])),(d,i)->{d.dismiss();if(!STATUS[i].equals(item.optString("status",STATUS[0]))){if(STATUS[i].equals("Ditolak"))rejection(reason->writeStatus(item,STATUS[i],reason));else writeStatus(item,STATUS[i],"");}}).setNegativeButton("Batal",null).show();}
    /**
     * The reason may be empty; the callback runs only from the positive button, with the text
     * trimmed.
     */
    void rejection(java.util.function.Consumer<String> save){EditText reason=new EditText(this);reason.setHint("Boleh dikosongkan");reason.setMinLines(2);reason.setMaxLines(4);LinearLayout wrapper=column();wrapper.setPadding(dp(20),0,dp(20),0);wrapper.addView(reason);new AlertDialog.Builder(this).setTitle("Alasan penolakan").setView(wrapper).setNegativeButton("Batal",null).setPositiveButton("Simpan status",(d,i)->save.accept(reason.getText().toString().trim())).show();}
    /**
     * Any status other than Ditolak sets rejectReason to an empty string. No history entry is
     * written here; the status is set on the given object and saved.
     */
    void writeStatus(JSONObject item,String value,String reason){try{item.put("status",value).put("rejectReason",reason);store.save(item);home();}catch(Exception e){error(e);}}
    /**
     * Always shows at least one input: an empty phone list gets one blank row. Adding a row saves
     * the draft at once so the draft keeps step with the form.
     */
    void phoneFields(JSONObject item){phoneInputs.clear();section("Nomor Telepon");phoneContainer=column();body.addView(phoneContainer);List<String> values=Records.phones(item);if(values.isEmpty())values.add("");for(String value:values)addPhone(value);body.addView(secondary("+ Tambah nomor telepon",()->{addPhone("");persistDraft();}));}
    /**
     * Removing a row takes its input out of phoneInputs as well as off the screen, so collect no
     * longer sees it. The watcher is attached after setText, so the initial value does not trigger
     * a save.
     */
    void addPhone(String value){LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);EditText input=new EditText(this);input.setInputType(android.text.InputType.TYPE_CLASS_PHONE);input.setSingleLine();input.setHint("08xxxxxxxxxx");input.setText(value);input.setTextSize(16);input.setContentDescription("Nomor telepon");input.setPadding(dp(12),dp(12),dp(12),dp(12));input.setBackground(outlined(Color.WHITE,10));phoneInputs.add(input);row.addView(input,new LinearLayout.LayoutParams(0,dp(50),1));Button remove=secondary("×",()->{phoneInputs.remove(input);phoneContainer.removeView(row);persistDraft();});remove.setContentDescription("Hapus nomor telepon");row.addView(remove,new LinearLayout.LayoutParams(dp(48),dp(48)));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);params.bottomMargin=dp(8);phoneContainer.addView(row,params);input.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence a,int b,int c,int d){}public void onTextChanged(CharSequence a,int b,int c,int d){persistDraft();}public void afterTextChanged(Editable a){}});}
    /**
     * Messaging opens an https URL built from Records.whatsapp. Calling uses a tel URI with
     * ACTION_DIAL, so the dialer opens with the number filled in but does not place the call.
     * Copying puts the raw number on the clipboard.
     */
    void phoneMenu(String phone){new AlertDialog.Builder(this).setTitle(phone).setItems(new String[]{"WhatsApp","Telepon","Salin nomor"},(d,i)->{if(i==0)launchExternal(new Intent(Intent.ACTION_VIEW,Uri.parse("https://wa.me/"+Records.whatsapp(phone))));else if(i==1)launchExternal(new Intent(Intent.ACTION_DIAL,Uri.fromParts("tel",phone,null)));else{((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Nomor telepon",phone));Toast.makeText(this,"Nomor disalin",Toast.LENGTH_SHORT).show();}}).setNegativeButton("Tutup",null).show();}
    /**
     * Turns a missing handler into a dialog instead of an uncaught exception; this is the only
     * plain startActivity call in the class.
     */
    void launchExternal(Intent intent){try{startActivity(intent);}catch(ActivityNotFoundException e){new AlertDialog.Builder(this).setMessage("Tidak ada aplikasi yang dapat membuka tindakan ini.").setPositiveButton("Tutup",null).show();}}
    /**
     * Prefers the trimmed coordinates over the address and URL-encodes the text into a geo URI
     * query, so the map app searches for it.
     */
    void map(JSONObject item){String coordinates=item.optString("location").trim();String target=coordinates.isEmpty()?item.optString("address"):coordinates;launchExternal(new Intent(Intent.ACTION_VIEW,Uri.parse("geo:0,0?q="+Uri.encode(target))));}
    /**
     * With photos it sends multiple images along with the text and grants read access through both
     * the stream extra and ClipData; without photos it sends plain text only. The text puts name,
     * type and status, address, vendor and joined phones on separate lines, and empty fields leave
     * blank lines.
     */
    void shareRecord(JSONObject item){JSONArray photoList=item.optJSONArray("photos");Intent share=new Intent(photoList!=null&&photoList.length()>0?Intent.ACTION_SEND_MULTIPLE:Intent.ACTION_SEND).setType(photoList!=null&&photoList.length()>0?"image/*":"text/plain");share.putExtra(Intent.EXTRA_TEXT,item.optString("name")+"\n"+item.optString("type")+" · "+item.optString("status")+"\n"+item.optString("address")+"\n"+item.optString("vendor")+"\n"+String.join(" / ",Records.phones(item)));if(photoList!=null&&photoList.length()>0){ArrayList<Uri> uris=new ArrayList<>();ClipData clip=null;for(int i=0;i<photoList.length();i++){Uri uri=sharedPhoto(photoList.optString(i));uris.add(uri);if(clip==null)clip=ClipData.newUri(getContentResolver(),"Foto properti",uri);else clip.addItem(new ClipData.Item(uri));}share.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);share.setClipData(clip);share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);}launchExternal(Intent.createChooser(share,"Bagikan canvasing"));}
    /**
     * Maps a stored photo path to a content URI under the app's sharedphotos authority; sharing
     * uses it, and the gallery uses it to get a MIME type when saving.
     */
    Uri sharedPhoto(String path){return Uri.parse("content://"+getPackageName()+".sharedphotos/"+path);}
    /**
     * Shows one photo at a time full screen and wraps at both ends: with 3 photos, going back from
     * index 0 gives (0+3-1)%3 = 2. Save stores the path in preferences before asking for a
     * document, because the result arrives later in onActivityResult under request 14. The zoom
     * view is released when the dialog is dismissed.
     */
    @SuppressWarnings("deprecation") void gallery(JSONArray paths,int first){if(paths==null||paths.length()==0)return;Dialog dialog=new Dialog(this,android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);LinearLayout page=column();page.setBackgroundColor(INK);page.setPadding(dp(12),dp(32),dp(12),dp(24));page.setOnApplyWindowInsetsListener((view,insets)->{page.setPadding(dp(12)+insets.getSystemWindowInsetLeft(),dp(12)+insets.getSystemWindowInsetTop(),dp(12)+insets.getSystemWindowInsetRight(),dp(12)+insets.getSystemWindowInsetBottom());return insets;});TextView caption=text("",16,Color.WHITE);caption.setGravity(Gravity.CENTER);page.addView(caption);ZoomPhoto picture=new ZoomPhoto(this);page.addView(picture,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));int[] current={first};Runnable show=()->{caption.setText("Foto "+(current[0]+1)+" dari "+paths.length()+" · Cubit untuk zoom");try{picture.setPhoto(Photos.thumbnail(PhotoStorage.read(this,paths.optString(current[0])),1800));}catch(Exception e){error(e);}};pair(page,secondary("‹ Sebelumnya",()->{current[0]=(current[0]+paths.length()-1)%paths.length();show.run();}),secondary("Berikutnya ›",()->{current[0]=(current[0]+1)%paths.length();show.run();}));Button save=secondary("Simpan foto",()->{prefs.edit().putString("exportPhoto",paths.optString(current[0])).commit();startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(getContentResolver().getType(sharedPhoto(paths.optString(current[0])))).addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,"canvasing-foto-"+(current[0]+1)),14);});pair(page,save,secondary("Tutup",dialog::dismiss));dialog.setContentView(page);dialog.setOnDismissListener(item->picture.release());dialog.show();show.run();}
    /**
     * Offers every record the current filters match across all pages, not just the page on screen.
     * Confirming with nothing checked does nothing; otherwise a second dialog confirms the count
     * before deleting.
     */
    void bulkSelect(){List<JSONObject> visible=Records.filter(store.all(),query,statusFilter,typeFilter,favoritesOnly,dateFrom,dateUntil,sortOrder);if(visible.isEmpty()){Toast.makeText(this,"Tidak ada catatan untuk dipilih",Toast.LENGTH_SHORT).show();return;}boolean[] checked=new boolean[visible.size()];String[] labels=visible.stream().map(item->item.optString("name")).toArray(String[]::new);new AlertDialog.Builder(this).setTitle("Pilih item").setMultiChoiceItems(labels,checked,(d,which,value)->checked[which]=value).setNegativeButton("Batal",null).setPositiveButton("Hapus",(d,which)->{List<JSONObject> selected=new ArrayList<>();for(int i=0;i<visible.size();i++)if(checked[i])selected.add(visible.get(i));if(selected.isEmpty())return;new AlertDialog.Builder(this).setTitle("Hapus "+selected.size()+" catatan?").setMessage("Catatan terpilih dan foto lokalnya akan dihapus.").setNegativeButton("Batal",null).setPositiveButton("Hapus",(dialog,result)->bulkDelete(selected)).show();}).show();}
    /**
     * Runs the deletes inside one transaction opened on the store's writable database; an
     * exception before setTransactionSuccessful ends it without marking success. A draft belonging
     * to any deleted record is then dropped, photos are cleaned, and the list returns to page 0
     * because it has shrunk.
     */
    void bulkDelete(List<JSONObject> items){try{SQLiteDatabase db=store.getWritableDatabase();db.beginTransaction();try{for(JSONObject item:items)store.delete(item.optString("id"));db.setTransactionSuccessful();}finally{db.endTransaction();}if(prefs.contains("body")){String draftId=new JSONObject(prefs.getString("body","{}")).optString("id");if(items.stream().anyMatch(item->draftId.equals(item.optString("id"))))prefs.edit().remove("body").commit();}cleanupPhotos();page=0;home();}catch(Exception e){error(e);}}
}
