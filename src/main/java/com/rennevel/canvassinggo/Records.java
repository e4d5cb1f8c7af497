/*
 * Pure helpers that read and prepare record JSON objects: timestamps, phone lists, list filtering
 * and sorting, and the stamping a record gets before it is written, which Store.save relies on.
 */
package com.rennevel.canvassinggo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Record-domain helpers that have no Android or SQLite dependency. */
final class Records {
    /**
     * Falls back to "updated" when "created" is absent, and to 0 when both are missing.
     */
    static long created(JSONObject record) {
        return record.optLong("created", record.optLong("updated"));
    }

    static List<String> phones(JSONObject record) {
        // A LinkedHashSet keeps first-seen order and drops duplicates, so a number in both the
        // "phones" array and the "phone" field appears once; blank entries are skipped.
        var result = new LinkedHashSet<String>();
        JSONArray values = record.optJSONArray("phones");
        if (values != null) for (int i = 0; i < values.length(); i++) {
            String phone = values.optString(i).trim();
            if (!phone.isEmpty()) result.add(phone);
        }
        String legacy = record.optString("phone").trim();
        if (!legacy.isEmpty()) result.add(legacy);
        return new ArrayList<>(result);
    }

    /**
     * Keeps digits only, then swaps one leading 0 for "62": "0812-345" becomes "62812345", while
     * other numbers come back as bare digits.
     */
    static String whatsapp(String phone) {
        String number = phone.replaceAll("[^0-9]", "");
        return number.startsWith("0") ? "62" + number.substring(1) : number;
    }

    static List<JSONObject> filter(List<JSONObject> records, String search, String status, String type, boolean favoritesOnly, long createdFrom, long createdTo, int sort) {
        var result = new ArrayList<JSONObject>();
        // A blank search becomes "", which every searchable string contains, so text never drops a
        // record then.
        String query = search.trim().toLowerCase(Locale.ROOT);
        for (JSONObject record : records) {
            String searchable = (record.optString("name") + " " + record.optString("address") + " " + record.optString("vendor") + " " + String.join(" ", phones(record))).toLowerCase(Locale.ROOT);
            if (!searchable.contains(query)) continue;
            if (!status.isEmpty() && !status.equals(record.optString("status", "Belum dihubungi"))) continue;
            if (!type.isEmpty() && !type.equals(record.optString("type", "Jual"))) continue;
            if (favoritesOnly && !record.optBoolean("favorite")) continue;
            long created = created(record);
            // createdFrom is inclusive and createdTo exclusive; a bound of 0 or less is ignored.
            if (createdFrom > 0 && created < createdFrom || createdTo > 0 && created >= createdTo) continue;
            result.add(record);
        }
        // Sort values below 2 order by created time, others by updated time; 0 and 2 put the
        // newest first, and equal times fall back to id ascending so the order is stable.
        java.util.Comparator<JSONObject> comparator = java.util.Comparator.comparingLong(record -> sort < 2 ? created(record) : record.optLong("updated"));
        result.sort((sort == 0 || sort == 2 ? comparator.reversed() : comparator).thenComparing(record -> record.optString("id")));
        return result;
    }

    static void prepareSave(JSONObject record, JSONObject existing, long now) throws JSONException {
        // A stored record keeps its stored creation time; a new one keeps its own "created" or
        // gets now.
        record.put("created", existing == null ? record.optLong("created", now) : created(existing));
        String previous = existing == null ? "" : existing.optString("status", "Belum dihubungi");
        String next = record.optString("status", "Belum dihubungi");
        JSONArray existingHistory = existing == null ? record.optJSONArray("history") : existing.optJSONArray("history");
        // The history is copied through its text form, so the saved record never shares the array
        // object with the existing one.
        JSONArray history = existingHistory == null ? new JSONArray() : new JSONArray(existingHistory.toString());
        // Only an edit that changes the status of a stored record adds an entry, and the reason is
        // filled only when the new status is "Ditolak".
        if (existing != null && !previous.equals(next)) {
            history.put(new JSONObject().put("from", previous).put("to", next).put("time", now)
                    .put("reason", next.equals("Ditolak") ? record.optString("rejectReason") : ""));
        }
        record.put("history", history);
        record.put("updated", now);
    }
}
