/*
 * Static helpers used by the screens. One hands a prefilled feedback message to whatever app
 * handles mailto links. One maps a torrent category to a tinted 32 dp vector icon for a list row.
 * One turns an HTML string into styled text on every API level. They share no state and may be
 * called in any order.
 */
package ml.usefulappx.tspro.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import ml.usefulappx.tspro.R;
import ml.usefulappx.tspro.search.TorrentSite;

/**
 * Email to the feedback address, the category icons of the list rows and HTML conversion.
 */
public class EmailUtils {

    /**
     * Opens the user's email app with a new message to the feedback address.
     */
    public static void sendEmail(String subject, String body, Context context) {
        // ACTION_SENDTO with a mailto URI limits the choice to email apps, and the recipient comes
        // from a string resource; startActivity throws ActivityNotFoundException when no app on
        // the device handles it.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + context.getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(intent);
    }

    /**
     * Picks a Community Material glyph for the category and draws it in the primary colour at 32
     * dp, so every row icon has the same size and tint.
     */
    public static Drawable getCategoryIcon(TorrentSite.Category category, Context context) {
        CommunityMaterial.Icon icon;
        // A null category throws NullPointerException at this switch.
        switch (category) {
            case MOVIE:
                icon = CommunityMaterial.Icon.cmd_movie;
                break;
            case TV:
                icon = CommunityMaterial.Icon.cmd_television;
                break;
            case MUSIC:
                icon = CommunityMaterial.Icon.cmd_music_note;
                break;
            case GAME:
                icon = CommunityMaterial.Icon.cmd_gamepad_variant;
                break;
            case BOOK:
                icon = CommunityMaterial.Icon.cmd_book_open_variant;
                break;
            case DOCUMENT:
                icon = CommunityMaterial.Icon.cmd_file_document;
                break;
            case PICTURE:
                icon = CommunityMaterial.Icon.cmd_image;
                break;
            case SOFTWARE:
                icon = CommunityMaterial.Icon.cmd_laptop;
                break;
            case APP:
                icon = CommunityMaterial.Icon.cmd_cellphone_android;
                break;
            case ANIME:
                icon = CommunityMaterial.Icon.cmd_emoticon;
                break;
            case XXX:
                icon = CommunityMaterial.Icon.cmd_alert_circle;
                break;
            case ZIP:
                icon = CommunityMaterial.Icon.cmd_zip_box;
                break;
            // Any category not named above gets the plain file icon, so icon is always set before
            // the drawable is built.
            default:
                icon = CommunityMaterial.Icon.cmd_file;
                break;
        }
        return new IconicsDrawable(context, icon).colorRes(R.color.colorPrimary).sizeDp(32);
    }

    public static Spanned fromHtml(String html) {
        // From Android N the one-argument fromHtml is deprecated, so the flagged form is used
        // there; FROM_HTML_MODE_LEGACY keeps the older block spacing, and older releases only have
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }
}
