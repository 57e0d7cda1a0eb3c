/*
 * Builds a PlaylistAdapter whose listeners log to a list and attaches it to a RecyclerView given a
 * fixed 480 by 800 layout. The layout makes both rows bind, so the test can check titles, the
 * state marker on the current row, and how taps and context menus map to positions. The playlist
 * comes from PlaylistManagerTest.playlist(), with tracks A and B.
 */
package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rows of screen 58's layout: titles, the current row's state, taps and context menus. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTracksAndReportTheirPosition() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> calls = new ArrayList<>();
        Playlist playlist = PlaylistManagerTest.playlist();
        // Index 1 is current and paused, so only the second row's state view shows, in the
        // playback_paused color.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlaybackState.Paused;
        PlaylistAdapter adapter = new PlaylistAdapter(context, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                calls.add("click " + position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
            }
        }, null, R.layout.audio_list_row_audio238558);
        RecyclerView view = new RecyclerView(context);
        view.setLayoutManager(new LinearLayoutManager(context));
        view.setAdapter(adapter);
        adapter.setPlaylist(playlist);
        // Without measure and layout the RecyclerView creates no children, and getChildCount would
        // be 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);

        assertEquals(2, view.getChildCount());
        View first = view.getChildAt(0), second = view.getChildAt(1);
        assertEquals("A", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.row_state).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.row_state).getVisibility());
        assertEquals(context.getResources().getColor(R.color.playback_paused),
                ((android.graphics.drawable.ColorDrawable) second.findViewById(R.id.row_state).getBackground()).getColor());
        assertEquals("B", adapter.getItem(1).title);

        second.performClick();
        // Creating a context menu on the first row reaches the ContextMenuListener with position
        // 0.
        first.createContextMenu(new ContextMenuBuilder(context));
        // The list order shows the tap on the second row was reported before the menu on the
        // first.
        assertEquals("[click 1, menu 0]", calls.toString());
    }
}
