/*
 * Hosts HelpFragment in a bare FragmentActivity and clicks each of its rows. The four help rows
 * must start their screens in order. The support row must first ask in a dialog, then open a QQ
 * chat to the number stored in the preferences. Every started intent is read from the host's
 * shadow queue.
 */
package com.mitavik.taotaozhuan.Fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.mitavik.taotaozhuan.Activity.Login.FeedbackActivity;
import com.mitavik.taotaozhuan.Activity.Main.QuanGuideActivity;
import com.mitavik.taotaozhuan.Activity.Main.SearchActivity;
import com.mitavik.taotaozhuan.Activity.Main.SearchGuideActivity;
import com.mitavik.taotaozhuan.Common.Util.SharedPreferencesUtil;
import com.mitavik.taotaozhuan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** HelpFragment, hosted in a plain FragmentActivity: nothing in the running program shows it. */
@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    @Test
    public void rowsOpenTheirScreensAndSupportOffersTheQQChat() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its views can be found in the host
        // right away.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HelpFragment()).commitNow();
        // rows and screens are parallel arrays: the row at index i must start the screen at index
        // i.
        int[] rows = {R.id.help_search_button, R.id.help_search_guide_button, R.id.help_quan_guide_button,
                R.id.help_feedback_button};
        Class<?>[] screens = {SearchActivity.class, SearchGuideActivity.class, QuanGuideActivity.class,
                FeedbackActivity.class};
        for (int i = 0; i < rows.length; i++) {
            host.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes one intent per call, so each click's intent is taken
            // before the next click.
            assertEquals(screens[i].getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        }

        // The support QQ number, as the home screen stores it from /v3/system/system.
        SharedPreferencesUtil.getInstance(host).setQQ("10000");
        // The number is stored after the fragment was built, so the chat link must read it no
        // earlier than this click. The dialog starts nothing until its confirm button is pressed.
        host.findViewById(R.id.help_service_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("是否打开QQ联系客服",
                ((TextView) dialog.findViewById(R.id.dailog_message_textview)).getText().toString());
        dialog.findViewById(R.id.dailog_confirm_button).performClick();
        Intent chat = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // The stored number appears as the uin parameter of the chat URI.
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=10000&version=1&src_type=web", chat.getDataString());
    }
}
