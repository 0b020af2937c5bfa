/*
 * Robolectric tests that inflate the app's layouts under its theme and check that the views and
 * menu items they expose exist in the expected starting state. All tests share one themed context,
 * one inflater and one detached parent, and each call builds a fresh view tree. One test calls
 * each generated binding's static inflate by reflection. Another test looks views up by id in
 * layouts that have no binding, and a third checks the start-screen cards and toolbar menus.
 */
package com.mitetro.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.appbar.MaterialToolbar;
import com.mitetro.connect.databinding.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Every layout inflates with the app theme, and each binding class finds all its views. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {

    /**
     * Binding classes whose static inflate(LayoutInflater, ViewGroup, boolean) is called by
     * reflection; adding a layout with a binding means adding its class here.
     */
    private static final Class<?>[] BINDINGS = {
            ActivityOnSelectChatContactBinding.class, BottomSheetViewParticipantInChatBinding.class,
            ChatListItemBinding.class, ChatViewItemParticipantInGroupBinding.class,
            DialogAddContactBinding.class, DialogChatSelectFileBinding.class,
            DialogEditContactBinding.class, DialogEditGroupNameBinding.class,
            DialogProgressBinding.class, DialogReportBinding.class, FragmentChatlistBinding.class,
            ItemFileReceivedBinding.class, ItemFileSentBinding.class, ItemGroupMemberBinding.class,
            ItemImageReceivedBinding.class, ItemImageSentBinding.class,
            ItemMessageReceivedBinding.class, ItemMessageSentBinding.class,
            ItemSystemMessageBinding.class, ItemVoiceReceivedBinding.class, ItemVoiceSentBinding.class,
            LayoutQuotePreviewBinding.class, LoginBinding.class, LogoBinding.class, OneChatBinding.class,
            RecoverBinding.class, RegBinding.class, VoipcallsActivityCallBinding.class,
            VoipcallsActivityIncomingBinding.class, VoipcallsDialogSelectAudioBinding.class,
    };

    /**
     * Wrapping the application context applies the app theme explicitly, so theme attribute
     * references in the layouts resolve during inflation.
     */
    private final Context context = new ContextThemeWrapper(
            RuntimeEnvironment.getApplication(), R.style.Theme_MitetroConnect);
    private final LayoutInflater inflater = LayoutInflater.from(context);
    /**
     * Supplies layout params for each inflated root; it is never attached to, so its child count
     * stays at zero.
     */
    private final ViewGroup parent = new FrameLayout(context);

    private View inflate(int layout) {
        // Passing false returns the layout's own root rather than the parent, so findViewById
        // searches only that layout.
        return inflater.inflate(layout, parent, false);
    }

    @Test
    public void everyBindingBindsItsLayout() throws Exception {
        for (Class<?> binding : BINDINGS) {
            // getMethod needs the exact parameter types, and the receiver is null because inflate
            // is static; any exception thrown inside inflate arrives wrapped in
            // InvocationTargetException and fails the test.
            Object b = binding.getMethod("inflate", LayoutInflater.class, ViewGroup.class, boolean.class)
                    .invoke(null, inflater, parent, false);
            // The simple class name in the message identifies which binding failed.
            assertNotNull(binding.getSimpleName(), b);
        }
    }

    @Test
    public void layoutsWithoutBindingHaveTheViewsTheCodeLooksUp() {
        View contacts = inflate(R.layout.fragment_contacts);
        assertNotNull(contacts.<SearchView>findViewById(R.id.searchView));
        // A missing id would make findViewById return null and fail with an exception; otherwise
        // the empty-state text must start hidden.
        assertEquals(View.GONE, contacts.findViewById(R.id.textEmpty).getVisibility());
        assertEquals(View.GONE, inflate(R.layout.item_contact).findViewById(R.id.imageSelected).getVisibility());
        assertNotNull(inflate(R.layout.item_chat_participant_select).findViewById(R.id.checkBoxSelect));
        // The add button must start disabled.
        assertFalse(inflate(R.layout.bottom_sheet_add_participant_to_chat)
                .findViewById(R.id.btnAddParticipants).isEnabled());
        assertNotNull(inflate(R.layout.activity_full_screen_image).findViewById(R.id.fullScreenImageView));
        View main = inflate(R.layout.activity_main);
        assertNotNull(main.findViewById(R.id.fragment_container));
        assertNotNull(main.findViewById(R.id.bottom_navigation));
        assertNotNull(inflate(R.layout.fragment_settings).findViewById(R.id.switch_auto_download));
        assertNotNull(inflate(R.layout.activity_group_members).findViewById(R.id.toolbar));
    }

    @Test
    public void startCardsAreHiddenAndMenusCarryTheHandledItems() {
        LogoBinding logo = LogoBinding.inflate(inflater, parent, false);
        // All four cards of the start layout must start GONE.
        for (View card : new View[] {logo.blockButtons, logo.blockLogin, logo.blockReg, logo.blockRecover}) {
            assertEquals(View.GONE, card.getVisibility());
        }
        MaterialToolbar chats = FragmentChatlistBinding.inflate(inflater, parent, false).topAppBarChatList;
        // No inflateMenu call comes first, so this item must come from the menu the layout gives
        // the toolbar.
        assertNotNull(chats.getMenu().findItem(R.id.creategroupchat));
        MaterialToolbar chat = OneChatBinding.inflate(inflater, parent, false).topAppBarOneChat;
        chat.inflateMenu(R.menu.personal_chat_menu);
        // The second inflateMenu adds its items to those of the first, so the loop below finds ids
        // from either menu file.
        chat.inflateMenu(R.menu.group_chat_menu);
        for (int id : new int[] {R.id.audio_call, R.id.video_call, R.id.menu_add_participant,
                R.id.menu_view_members, R.id.menu_leave_chat}) {
            assertNotNull(chat.getMenu().findItem(id));
        }
    }
}
