/*
 * Builds one page of the emotion grid. It lists the picture files under assets/ems, sets the
 * delete key's file aside, sorts the rest by name and takes the slice for its page, then appends
 * the delete key as the last cell. Each cell loads its picture from assets when it is shown, and
 * every click goes to the shared GlobalOnItemClickManager. The page index travels in the
 * fragment's arguments, so it is still there when the framework rebuilds the fragment.
 */
package com.qk.plugin.customservice.viewpager;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.qk.plugin.customservice.utils.QKResourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** One page of the emotion panel: up to 20 emotions of assets/ems, then the delete key. */
public class EmotionFragment extends Fragment {
    static final String DELETE = "del.png"; //删除键, 不是表情
    private static final int emsNumOfEveryFragment = 20;

    static EmotionFragment newInstance(int page) {
        EmotionFragment fragment = new EmotionFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<String> names = new ArrayList<>();
        try {
            // On an IOException the name list stays empty.
            names.addAll(Arrays.asList(getContext().getAssets().list("ems")));
        } catch (IOException e) {
            e.printStackTrace();
        }
        names.remove(DELETE);
        // Order is plain string order of the file names; with e01 to e24, page 1 starts at from =
        // 1 × 20 = 20 and takes e21 to e24, four emotions, then del.png.
        Collections.sort(names);
        int from = getArguments().getInt("page") * emsNumOfEveryFragment;
        List<String> page = new ArrayList<>(names.subList(from, Math.min(from + emsNumOfEveryFragment, names.size())));
        page.add(DELETE);
        GridView grid = (GridView) inflater.inflate(QKResourceUtil.getLayoutId(getContext(), "qk_cs_fragment_emotion"), container, false);
        grid.setAdapter(new ArrayAdapter<String>(getContext(), 0, page) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new ImageView is made on each call; a picture that fails to open leaves that
                // cell without an image.
                ImageView image = new ImageView(getContext());
                try (InputStream in = getContext().getAssets().open("ems/" + getItem(position))) {
                    image.setImageDrawable(Drawable.createFromStream(in, null));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return image;
            }
        });
        grid.setOnItemClickListener(GlobalOnItemClickManager.getInstance());
        return grid;
    }
}
