package app.model;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.Crypto;
import app.core.PinState;
import model.NoteStore;

/**
 * A note, stored as JSON in NoteStore. Its text holds the tabs joined by the hashed separator.
 * Setters that save write only once the note is stored, so a new note is stored by saveToDb.
 * Natural order: larger ordering time first.
 */
public class Note implements Comparable<Note> {

    // Joins the tabs in the text, as in NoteActivity's TabManager.
    private static final String TAB_SEPARATOR = Crypto.sha512Hex("-- tab separator --");
    /**
     * The leading '<' is the mark getPreviewText documents for callers.
     */
    private static final String EMPTY_PLACEHOLDER = "<empty note>";
    private static final int PREVIEW_LINE_LENGTH = 100;

    /**
     * This is shared by all notes, so ids given out in this process keep rising.
     */
    private static long lastId = 0;

    private final String password;
    private long id;
    private String title;
    private int color;
    private String content = "";
    private long orderingTime;
    private int selectedTab;
    private boolean locked;
    private String url;
    private String initHash;
    private boolean saved;

    public int position;

    /**
     * A null json makes a new empty note with a fresh id; otherwise the stored note is read.
     */
    public Note(String password, String json) {
        this.password = password;
        // PinState must exist first. The first palette colour is used for new notes and for stored
        // notes without a colour.
        color = PinState.getInstance().getPalette()[0];
        // A new note stays unsaved, so setters change it only in memory until saveToDb.
        if (json == null) {
            id = newId();
            orderingTime = System.currentTimeMillis();
            return;
        }
        try {
            JSONObject o = new JSONObject(json);
            id = o.getLong("id");
            title = o.has("title") ? o.getString("title") : null;
            color = o.optInt("color", color);
            content = o.optString("content", "");
            // A stored note without orderingTime gets 0 and sorts after all others.
            orderingTime = o.optLong("orderingTime", 0);
            selectedTab = o.optInt("selectedTab", 0);
            locked = o.optBoolean("locked", false);
            url = o.has("url") ? o.getString("url") : null;
            initHash = o.has("initHash") ? o.getString("initHash") : null;
        } catch (JSONException e) {
            // A missing or non-numeric id ends up here as well.
            throw new IllegalArgumentException("Invalid note JSON", e);
        }
        saved = true;
    }

    // The current time, raised past ids already given out or stored.
    private static synchronized long newId() {
        // Two notes made in the same millisecond 1000 get ids 1000 and 1001. Ids already in the
        // store are skipped.
        long newId = Math.max(System.currentTimeMillis(), lastId + 1);
        while (NoteStore.getInstance().contains(newId)) {
            newId++;
        }
        lastId = newId;
        return newId;
    }

    private String toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("id", id);
            // put with a null value removes the key, so a null title, url or initHash is left out
            // and is read back as null.
            o.put("title", title);
            o.put("color", color);
            o.put("content", content);
            o.put("orderingTime", orderingTime);
            o.put("selectedTab", selectedTab);
            // locked is written only when true, and the reader defaults to false.
            if (locked) {
                o.put("locked", true);
            }
            o.put("url", url);
            o.put("initHash", initHash);
            return o.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        // A note that is not stored yet, or was deleted, is changed only in memory.
        if (saved) saveToDb();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        if (saved) saveToDb();
    }

    /**
     * With encrypted true, an encrypted note's text comes encrypted with its password.
     */
    public String getContent(boolean encrypted) {
        if (encrypted && isEncrypted()) {
            return Crypto.encryptWithKey(content, password, url);
        }
        return content;
    }

    public void setContent(String content, boolean save) {
        // null becomes "", so isEmpty and textLines never see null.
        this.content = content == null ? "" : content;
        if (save && saved) saveToDb();
    }

    public boolean isEmpty() {
        return content.length() == 0;
    }

    public boolean isSaved() {
        return saved;
    }

    public void saveToDb() {
        NoteStore.getInstance().saveNoteJson(id, toJson());
        saved = true;
    }

    public void deleteFromDb() {
        NoteStore.getInstance().deleteNote(id);
        // Later setters then stay in memory, so a deleted note is not written back unless saveToDb
        // is called.
        saved = false;
    }

    public long getOrderingTime() {
        return orderingTime;
    }

    public void setOrderingTime(long orderingTime, boolean save) {
        this.orderingTime = orderingTime;
        if (save && saved) saveToDb();
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    public void setSelectedTab(int selectedTab) {
        // This does not save; the value is written with the next save.
        this.selectedTab = selectedTab;
    }

    public boolean isLocked() {
        return locked;
    }

    private boolean hasTitle() {
        return title != null && title.trim().length() > 0;
    }

    // Up to max non-blank lines of all tabs, trimmed and each cut to PREVIEW_LINE_LENGTH.
    private String textLines(int max) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        // Tab separators become line breaks, so lines from later tabs count too. "a" + separator +
        // "\n  b" with max 3 gives "a\nb".
        for (String line : content.replace(TAB_SEPARATOR, "\n").split("\n")) {
            line = line.trim();
            if (line.length() == 0) continue;
            if (line.length() > PREVIEW_LINE_LENGTH) line = line.substring(0, PREVIEW_LINE_LENGTH);
            if (count > 0) sb.append('\n');
            sb.append(line);
            // A max of 0 or less never matches, so every line is taken.
            if (++count == max) break;
        }
        return sb.toString();
    }

    /**
     * The title, else the first non-blank line of the text, else a placeholder starting with '<'.
     */
    public String getPreviewText() {
        if (hasTitle()) return title;
        String line = textLines(1);
        return line.length() > 0 ? line : EMPTY_PLACEHOLDER;
    }

    /**
     * The title in bold, then the first lines of the text.
     */
    public Spanned toSpanned() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (hasTitle()) {
            sb.append(title);
            // The exclusive span covers only the title, so text appended after it stays plain.
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        String text = textLines(3);
        if (text.length() > 0) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(text);
        }
        if (sb.length() == 0) sb.append(EMPTY_PLACEHOLDER);
        return sb;
    }

    public boolean isEncrypted() {
        // Only null means unencrypted; an empty password still counts as encrypted.
        return password != null;
    }

    public String getPassword() {
        return password;
    }

    public String getPlainContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public String getInitHash() {
        return initHash;
    }

    public String computeHash() {
        // The same content and password always give the same 128-character hex.
        return Crypto.hashForRound(content, password, 2);
    }

    @Override
    public int compareTo(Note other) {
        // The arguments are swapped for descending order. Long.compare avoids the overflow a
        // subtraction could hit.
        return Long.compare(other.orderingTime, orderingTime);
    }
}
