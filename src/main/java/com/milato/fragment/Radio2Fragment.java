/*
 * Shows a radio screen in which a two-level category menu filters the channels held in MasterData
 * into a two-column grid. The menu has an "All" row, the main categories and their subcategories.
 * Tapping a channel streams its first URL through a single MediaPlayer, and a long press adds or
 * removes the channel as a favorite through background tasks. Category names of the form
 * "Main|Sub" are grouped by convertList into sorted Category lists. The three adapters read
 * listFormatCat, listSubCategory and radios, and they highlight rows by comparing positions
 * against selectedCat and selectedSubCat. The favorite tasks edit MasterData.fav in place, so the
 * grid's star follows the change without a refetch.
 */
package com.milato.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.milato.animator.support.DAnimatorSupport;
import com.milato.base.Infrastructure;
import com.milato.base.MasterData;
import com.milato.exception.ServiceException;
import com.milato.inter.RefreshDataCallback;
import com.milato.main.MainActivity;
import com.milato.main.R;
import com.milato.model.Category;
import com.milato.model.ContentBase;
import com.milato.model.ContentCatPrograms;
import com.milato.model.ContentCatRadio;
import com.milato.model.FavoriteCode;
import com.milato.model.FavoriteItem;
import com.milato.model.FavoriteResult;
import com.milato.model.SubCategory;
import com.milato.model.SuperContent;
import com.milato.service.impl.FavoriteService;
import com.milato.support.youtube.SearchVideos;
import com.google.api.services.youtube.model.PlaylistItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.HttpHostConnectException;

public class Radio2Fragment extends BaseFragment implements RefreshDataCallback {

    private ImageView playIcon;
    private TextView radioChannelName;
    private ProgressBar progressBarRadioPlay;
    private LinearLayout playingSection;
    /**
     * Set by the long-press handler and read by the dialog's positive button, so the add-or-delete
     * choice made before the dialog opens is still known after it closes.
     */
    private boolean favoriteAddAction;
    /**
     * Holds the favorite record's own id, not the radio id, because the delete service is called
     * with that id.
     */
    private String favoriteContentId;
    /** list categories */
    private ListView categoryLV;
    private ListView categoryAll;

    // Format menu
    private List<SubCategory> listSubCategory = new ArrayList<SubCategory>();
    private ListView categorySubLV;
    /**
     * Sentinels that can never equal a real adapter position. With selectedCat at -1 the
     * catAdapter highlights no main row, and the "All" row is highlighted by its own background
     * colour instead.
     */
    private int SELECT_ALL = -1;
    private int SELECT_NONE = -9999;
    private int selectedCat = SELECT_ALL;
    private int selectedSubCat = SELECT_NONE;
    private int selectedRadio = SELECT_NONE;
    /**
     * Main categories built by convertList, sorted by name, and each holding its subcategories
     * sorted by numeric index.
     */
    private List<Category> listFormatCat = new ArrayList<Category>();
    /**
     * Channels shown in the grid. The grid adapter and the click handlers index into it by grid
     * position, so it must be replaced before itemAdapter is notified.
     */
    private List<ContentBase> radios = new ArrayList<ContentBase>();

    private MediaPlayer player;
    private boolean isPlaying = false;
    /**
     * The last stream link given to a newly built player. The play icon passes it back to
     * playAudio, which then resumes the same player instead of building another.
     */
    private String currentRadioChannel = "";

    @Override
    protected String setHeaderForList() {
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is created first, and then itemList is given this fragment's grid adapter
        // and its handlers.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        this.itemList.setAdapter(itemAdapter);
        this.itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clickRadioChannel(position);
            }
        });

        this.itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the pressed position so that the dialog buttons, which run later, act on
                // the same radio.
                selectedRadio = position;
                ContentBase thisRadio = radios.get(position);
                String newFavoriteId = thisRadio.id;
                boolean addAction = true;
                List<FavoriteItem> favoriteItems = null;
                if (MasterData.fav != null){
                    favoriteItems = MasterData.fav.favoriteList;
                }
                // Scans the cached favorites by content id. A match switches the dialog to delete
                // and keeps that favorite's id. With no cache or no match, the action stays add.
                if (favoriteItems != null){
                    for (int i=0; i<favoriteItems.size(); i++){
                        if (newFavoriteId.equals(favoriteItems.get(i).content_id)){
                            addAction = false;
                            favoriteContentId = favoriteItems.get(i).id;
                            break;
                        }
                    }
                }
                favoriteAddAction = addAction;
                int dialogTitle;
                int dialogContent;
                if (favoriteAddAction){
                    dialogTitle = R.string.add_favorite_dialog_title;
                    dialogContent = R.string.add_favorite_dialog_content;
                }else{
                    dialogTitle = R.string.delete_favorite_dialog_title;
                    dialogContent = R.string.delete_favorite_dialog_content;
                }

                // The message resource is formatted with the radio's name and an empty second
                // argument.
                AlertDialog alertdlg = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                        android.R.style.Theme_Holo)).setTitle(getResources().getString(dialogTitle))
                        .setIcon(R.drawable.favorite_icon_gray)
                        .setMessage(getResources().getString(dialogContent, radios.get(selectedRadio).name, "")).setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.exit_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Clears the shared flag so a later long press can show a dialog
                                // again.
                                Infrastructure.isDialogShowing = false;
                                ((MainActivity) getActivity()).showProgress(true);
                                if (favoriteAddAction){
                                    SetFavoriteTask task = new SetFavoriteTask();
                                    // The order is radio id, then stream type, which is the order
                                    // SetFavoriteTask reads as param[0] and param[1].
                                    task.execute(new String[]{radios.get(selectedRadio).id, radios.get(selectedRadio).stream_type});
                                }else{
                                    DeleteFavoriteTask deleteTask = new DeleteFavoriteTask();
                                    deleteTask.execute(new String[]{favoriteContentId});
                                }
                            }
                        }).setNegativeButton(getResources().getString(R.string.exit_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Infrastructure.isDialogShowing = false;
                            }
                        }).create();

                // If another dialog is already marked as showing, this one is built but never
                // shown, so dialogs do not stack.
                if (!Infrastructure.isDialogShowing) {
                    alertdlg.show();
                    Infrastructure.isDialogShowing = true;
                }

                // Returning true consumes the long press, so the list does not also fire the
                // normal click that would start playback.
                return true;
            }
        });
        // The screen opens with "All" selected, which fills the subcategory list with every
        // subcategory.
        selectedCat = SELECT_ALL;
        clickAllCategory();
        categoryAll.requestFocus();
        return v;
    }

    @Override
    public int loadOtherLayout(){
        return R.layout.fragment_radio2;
    }

    public List<PlaylistItem> getListVideosFromChannel(String channelId) {
        return SearchVideos.usingChannelList(getActivity(), channelId);
    }

    @Override
    public String getContentType() {
        return "Radio";
    }

    @Override
    protected int setHeaderColumn() {
        return 2;
    }

    @Override
    protected void initOtherResource(View v) {
        super.initOtherResource(v);
        // Two columns, matching setHeaderColumn and the first-row border rule in itemAdapter.
        headerList.setNumColumns(2);
        itemList.setNumColumns(2);

        categoryLV = (ListView) v.findViewById(R.id.list_category);
        categoryLV.setVisibility(View.VISIBLE);
        categoryLV.bringToFront();

        categoryAll = (ListView) v.findViewById(R.id.cat_all);
        categoryAll.setVisibility(View.VISIBLE);
        categoryAll.bringToFront();
        // Adapter with exactly one fixed "All" row. Its selected state is not drawn here. The
        // click handlers set categoryAll's background to blue (0xFF1286BF) or dark (0xFF222222).
        categoryAll.setAdapter(new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = null;
                if (convertView != null) {
                    row = (LinearLayout) convertView;
                } else {
                    row = (LinearLayout) LayoutInflater.from(getActivity())
                            .inflate(R.layout.cat_item, parent, false);
                }
                TextView tvName = (TextView) row
                        .findViewById(R.id.cat_name);
                String tvNameValue = getString(R.string.category_all);
                tvName.setTextColor(Color.LTGRAY);
                tvName.setText(tvNameValue);
                tvName.setTypeface(Typeface.DEFAULT_BOLD);
                return row;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public int getCount() {
                return 1;
            }
        });
        categoryAll.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                clickAllCategory();
            }
        });

        // The categories are converted only when data exists. Otherwise listFormatCat stays the
        // empty list from its initializer, and both category lists show nothing.
        List<ContentCatRadio> listCategory = MasterData.allData.getListRadioCat();
        if (listCategory != null && listCategory.size() > 0) {
            listFormatCat = convertList(listCategory);
        }
        categoryLV.setAdapter(catAdapter);
        categoryLV.setOnItemClickListener(onCatLVClickListener);

        categorySubLV = (ListView) v
                .findViewById(R.id.list_sub_category);
        categorySubLV.setAdapter(catSubAdapter);
        categorySubLV.setOnItemClickListener(onCatSubLVClickListener);

        playingSection = (LinearLayout) v.findViewById(R.id.audio_playing_field);
        playIcon = (ImageView) v.findViewById(R.id.audio_play_pause_icon);
        radioChannelName = (TextView) v.findViewById(R.id.radio_playing_channel_name);
        // Toggles playback. When nothing is playing, playAudio gets the remembered link, so the
        // existing player resumes rather than a new stream being built.
        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying) {
                    pauseAudio();
                }else{
                    playAudio(currentRadioChannel);
                }
            }
        });

        progressBarRadioPlay = (ProgressBar)v.findViewById(R.id.progressbarRadioPlay);
        // Hidden at rest. playAudio shows it only while a new stream prepares, and its visibility
        // also serves as the "still preparing" test.
        progressBarRadioPlay.setVisibility(View.GONE);

    }

    /**
     * Ignores blank links. For the current link with a live player it resumes playback. For any
     * other link it releases the old player, builds a new one, and prepares it asynchronously. The
     * onPrepared callback then starts it and swaps the spinner back to the pause icon.
     */
    private void playAudio(String link) {

        if (StringUtils.isNotBlank(link)){

            if (StringUtils.equals(link, currentRadioChannel) && player != null) {
                // Still preparing: onPrepared starts it.
                if (progressBarRadioPlay.getVisibility() == View.VISIBLE) {
                    return;
                }
                player.start();
                isPlaying = true;
                playIcon.setImageResource(R.drawable.audio_pause_icon);
            }else{
                if (player != null){
                    releaseAudio();
                }
                player = new MediaPlayer();
                try {
                    // The spinner replaces the play icon while preparing, so the icon cannot be
                    // tapped in that window.
                    progressBarRadioPlay.setVisibility(View.VISIBLE);
                    playIcon.setVisibility(View.GONE);
                    player.setDataSource(link);
                    player.prepareAsync(); // prepare async to not block main thread
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Runs once preparation finishes. Only here does a freshly built
                            // player start and the playing state and icon turn on.
                            if (mp != null){
                                mp.start();
                                progressBarRadioPlay.setVisibility(View.GONE);
                                playIcon.setVisibility(View.VISIBLE);
                                isPlaying = true;
                                playIcon.setImageResource(R.drawable.audio_pause_icon);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Recorded after the setup attempt, even if setup threw, so a repeat tap or the
                // play icon goes down the same-link branch for this player.
                currentRadioChannel = link;
            }
        }
    }

    /**
     * Acts only when the player itself reports playback, then updates the flag and switches the
     * icon to "play".
     */
    public void pauseAudio() {
        if (player != null && player.isPlaying()) {
            player.pause();
            isPlaying = false;
            playIcon.setImageResource(R.drawable.audio_play_icon);
        }
    }

    /**
     * Decides from the isPlaying field rather than from the player's own state.
     */
    public void resumeAudio() {
        if (player != null && !isPlaying) {
            player.start();
            isPlaying = true;
            playIcon.setImageResource(R.drawable.audio_pause_icon);
        }
    }

    /**
     * Also nulls the player, so the next playAudio fails the same-link test and builds a fresh
     * player even for the same link.
     */
    public void stopAudio(){
        if (player != null){
            // release also stops, in any state, preparation included.
            player.release();
            isPlaying = false;
            player = null;
            playIcon.setImageResource(R.drawable.audio_play_icon);
        }
    }

    /**
     * Unlike stopAudio, leaves isPlaying and the icon unchanged. playAudio calls it just before
     * building a new player whose onPrepared sets them again.
     */
    public void releaseAudio(){
        if (player != null){
            player.release();
            player = null;
        }
    }


    // on click list ALL category
    private void clickAllCategory() {
        // Hides the grid while the subcategory list changes. The radios list itself is not
        // replaced by this method.
        if (itemListContainer.getVisibility() == View.VISIBLE && itemListContainer.getAlpha() > 0.0f) {
            DAnimatorSupport.fadeOut(itemListContainer, 300);
        }
        // open sub category
        if (categorySubLV.getVisibility() == View.INVISIBLE) {
            Animation amin = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slide_left);
            categorySubLV.startAnimation(amin);
            if (categorySubLV.getVisibility() == View.INVISIBLE){
                categorySubLV.setVisibility(View.VISIBLE);
            }
            // "All" joins each category's subcategories in listFormatCat order. For example,
            // categories A with [a1, a2] and B with [b1] give [a1, a2, b1].
            listSubCategory = new ArrayList<SubCategory>();
            for (int i = 0; i < listFormatCat.size(); i++) {
                List<SubCategory> subItemOFcat = listFormatCat.get(i).subCategories;
                listSubCategory.addAll(subItemOFcat);
            }
            catSubAdapter.notifyDataSetChanged();
            selectedCat = SELECT_ALL;
            // Highlights the "All" row. The per-category click resets it to 0xFF222222.
            categoryAll.setBackgroundColor(0xFF1286BF);
            catAdapter.notifyDataSetChanged();
            // No subcategory is highlighted after switching to "All".
            selectedSubCat = SELECT_NONE;
            catSubAdapter.notifyDataSetChanged();
        } else {
            Animation aminRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right);
            aminRight.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation aminLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left);
                    categorySubLV.startAnimation(aminLeft);
                    listSubCategory = new ArrayList<SubCategory>();
                    for (int i = 0; i < listFormatCat.size(); i++) {
                        List<SubCategory> subItemOFcat = listFormatCat.get(i).subCategories;
                        listSubCategory.addAll(subItemOFcat);
                    }
                    catSubAdapter.notifyDataSetChanged();
                    selectedCat = SELECT_ALL;
                    categoryAll.setBackgroundColor(0xFF1286BF);
                    catAdapter.notifyDataSetChanged();
                    selectedSubCat = SELECT_NONE;
                    catSubAdapter.notifyDataSetChanged();
                }
            });
            categorySubLV.startAnimation(aminRight);
        }
    }

    /**
     * Records the main category at once, swaps the subcategory list to that category's own list
     * (immediately, or after the slide-out ends), then loads and shows its radios.
     */
    private void clickMainCategoryAt(int position) {
        if (itemListContainer.getVisibility() == View.VISIBLE && itemListContainer.getAlpha() > 0.0f) {
            DAnimatorSupport.fadeOut(itemListContainer, 300);
        }
        selectedCat = position;
        if (categorySubLV.getVisibility() == View.INVISIBLE) {
            Animation amin = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slide_left);
            categorySubLV.startAnimation(amin);
            if (categorySubLV.getVisibility() == View.INVISIBLE){
                categorySubLV.setVisibility(View.VISIBLE);
            }
            // Refers to the category's own list rather than a copy, so the adapter shows exactly
            // that category's entries.
            listSubCategory = listFormatCat.get(selectedCat).subCategories;
            catSubAdapter.notifyDataSetChanged();
            catAdapter.notifyDataSetChanged();
            // Dims the "All" row because a specific category is now selected.
            categoryAll.setBackgroundColor(0xFF222222);
            selectedSubCat = SELECT_NONE;
            catSubAdapter.notifyDataSetChanged();
        } else {
            Animation aminRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right);
            aminRight.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation aminLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left);
                    categorySubLV.startAnimation(aminLeft);
                    listSubCategory = listFormatCat.get(selectedCat).subCategories;
                    catSubAdapter.notifyDataSetChanged();
                    catAdapter.notifyDataSetChanged();
                    categoryAll.setBackgroundColor(0xFF222222);
                    selectedSubCat = SELECT_NONE;
                    catSubAdapter.notifyDataSetChanged();
                }
            });
            categorySubLV.startAnimation(aminRight);
        }
        // The radios are reloaded synchronously, so the grid can update before a pending slide
        // animation finishes.
        DAnimatorSupport.fadeOut(itemListContainer, 300);
        String name = listFormatCat.get(selectedCat).catName;
        // Filters by the main category name alone, which covers all of its subcategories.
        radios = MasterData.allData.getListBy("Radio", name);
        // Sorted ascending by index so the grid order follows the channel numbers.
        Collections.sort(radios, SuperContent.COMPARATOR_INDEX_ASC);
        // With an empty result, the grid stays faded out and radios holds the empty list, so
        // clicks have nothing to index.
        if (radios != null && radios.size() > 0) {
            if (itemListContainer.getVisibility() == View.INVISIBLE) {
                itemListContainer.setVisibility(View.VISIBLE);
            }
            itemAdapter.notifyDataSetChanged();
            DAnimatorSupport.fadeIn(itemListContainer, 1000);
            if (radios != null && radios.size() > 0) {
                itemList.smoothScrollToPosition(0);
                itemList.requestFocus();
                itemList.setSelection(0);
            }
        }
    }

    /**
     * Builds a "Main|Sub" filter for the chosen subcategory and reloads the grid from it.
     */
    private void clickSubCategoryAt(int position) {
        DAnimatorSupport.fadeOut(itemListContainer, 300);
        selectedSubCat = position;
        catSubAdapter.notifyDataSetChanged();
        String catName;
        // Under "All", the subcategory list mixes every category, so the owner is found by
        // searching each category's list. For example, with [a1, a2, b1] and position 2, b1 is
        // found in B at cat = 1, giving "B|b1".
        if (selectedCat == SELECT_ALL) {
            int cat;
            for (cat = 0; cat < listFormatCat.size(); cat++) {
                Category thisCat = listFormatCat.get(cat);
                if (thisCat.subCategories.indexOf(listSubCategory.get(selectedSubCat)) >= 0) {
                    break;
                }
            }
            catName = listFormatCat.get(cat).catName;
        } else {
            catName = listFormatCat.get(selectedCat).catName;
        }
        /** Add content_genre_name filter**/
        String filterName = catName + "|"+ listSubCategory.get(selectedSubCat).subCatName;
        // Unlike the main-category path, this result is not re-sorted, so the grid keeps the order
        // getListBy returns.
        radios = MasterData.allData.getListBy("Radio", filterName);

        if(radios != null && radios.size() > 0) {
            if (itemListContainer.getVisibility() == View.INVISIBLE) {
                itemListContainer.setVisibility(View.VISIBLE);
            }
            itemAdapter.notifyDataSetChanged();
            DAnimatorSupport.fadeIn(itemListContainer, 1000);
            if(radios != null && radios.size() > 0) {
                itemList.smoothScrollToPosition(0);
                itemList.requestFocus();
                itemList.setSelection(0);
            }
        }

    }

    /**
     * Plays only when the position falls within radios and the radio has a URL list. Playback uses
     * the first URL. Any other case shows the invalid-stream toast.
     */
    private void clickRadioChannel(int position) {
        selectedRadio = position;
        if (radios !=null && radios.size() > position && radios.get(position).content_url != null){
            playingSection.setVisibility(View.VISIBLE);
            radioChannelName.setText(radios.get(position).name);
            playAudio(radios.get(position).content_url.get(0));
            playIcon.requestFocus();
        }else{
            Toast.makeText(getActivity(), getString(R.string.radio_stream_invalid), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Groups raw category names into Category objects. "Rock|Classic" creates a Rock category, and
     * a later "Rock|Modern" finds Rock by name and appends a SubCategory for Modern with that
     * entry's index. Subcategories are then sorted by index and main categories by name. Blank
     * names are skipped.
     */
    private List<Category> convertList(List<ContentCatRadio> from) {
        List<Category> to = new ArrayList<Category>();
        for (int i = 0; i < from.size(); i++) {
            ContentCatRadio thisItem = from.get(i);
            String bundleCatName = thisItem.name;
            if (StringUtils.isNotBlank(bundleCatName)) {
                // Commons split drops empty tokens. Only exactly two parts count as main plus sub.
                // "A|B|C" has three parts and so becomes main category "A" with no subcategory.
                String[] parseRes = StringUtils.split(bundleCatName, '|');
                if (parseRes.length == 2) {
                    addToListCat(to, thisItem.index, parseRes[0], parseRes[1]);
                } else {
                    addToListCat(to, thisItem.index, parseRes[0], null);
                }
            }
        }
        // sort sub category
        for (int i = 0; i < to.size(); i++) {
            Category cat = to.get(i);
            if (cat.subCategories != null && cat.subCategories.size() > 0) {
                // Each category's subcategories are ordered by their numeric index.
                Collections.sort(cat.subCategories, COMPARATOR_SUB);
            }
        }
        // sort main category
        Collections.sort(to, COMPARATOR_MAIN);
        return to;
    }

    /**
     * Orders main categories by case-sensitive lexical name. If the comparison throws, for example
     * on a null name, the result is 1.
     */
    private static Comparator<Category> COMPARATOR_MAIN = new Comparator<Category>() {

        @Override
        public int compare(Category o1, Category o2) {
            int result;
            try {
                result = o1.catName.compareTo(o2.catName);
            }catch (Exception e){
                e.printStackTrace();
                result = 1;
            }
            return result;
        }
    };

    /**
     * Compares indices as numbers rather than strings. "10" against "9" gives 1, so 10 sorts after
     * 9, while a string comparison would put "10" first. Unparseable indices give 1.
     */
    private static Comparator<SubCategory> COMPARATOR_SUB = new Comparator<SubCategory>() {

        @Override
        public int compare(SubCategory o1, SubCategory o2) {
            int result;
            try{
                result = Integer.parseInt(o1.index) - Integer.parseInt(o2.index);
            }catch (Exception e){
                e.printStackTrace();
                result = 1;
            }
            return result;
        }
    };

    /**
     * With a subcategory name, the subcategory is merged into the first category with the same
     * main name, or a new category is appended. Without one, a new entry is always appended, so
     * "Jazz" appearing twice yields two Jazz categories.
     */
    private void addToListCat(List<Category> list, String index, String catName, String subCatName) {
        if (list == null) {
            list = new ArrayList<Category>();
        }
        if (subCatName != null) {
            int i = 0;
            for (i = 0; i < list.size(); i++) {
                Category thisCat = list.get(i);
                if (StringUtils.equals(thisCat.catName, catName)) {
                    // add sub category
                    thisCat.subCategories.add(new SubCategory(index, subCatName));
                    break;
                }
            }
            // i equals the size only when the loop ran to the end without finding the category and
            // breaking.
            if (i == list.size()) {
                list.add(new Category(index, catName, subCatName));
            }
        } else {
            list.add(new Category(index, catName, null));
        }
    }


    private ListView.OnItemClickListener onCatLVClickListener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            clickMainCategoryAt(position);
        }
    };

    /**
     * Adapter for the main category list. It reads listFormatCat and highlights the row at
     * selectedCat.
     */
    private BaseAdapter catAdapter = new BaseAdapter() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = null;
            if (convertView != null) {
                row = (LinearLayout) convertView;
            } else {
                row = (LinearLayout) LayoutInflater.from(getActivity())
                        .inflate(R.layout.cat_item, parent, false);
            }
            TextView tvName = (TextView) row
                    .findViewById(R.id.cat_name);
            String tvNameValue = listFormatCat.get(position).catName;
            // The colour is reset before the highlight check because rows are recycled and could
            // otherwise keep the dark selected text.
            tvName.setTextColor(Color.LTGRAY);
            tvName.setText(tvNameValue);
            if (selectedCat == position) {
                row.setBackgroundColor(0xFF1286BF);
                tvName.setTextColor(0xFF272727);
            } else {
                // Transparent, clearing a highlight left on a recycled row.
                row.setBackgroundColor(0);
            }
            return row;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return listFormatCat.get(position);
        }

        @Override
        public int getCount() {
            return listFormatCat.size();
        }
    };

    private ListView.OnItemClickListener onCatSubLVClickListener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            clickSubCategoryAt(position);
        }
    };

    /**
     * Adapter for the subcategory list. It reads whichever list listSubCategory currently refers
     * to and highlights selectedSubCat in the same way as catAdapter.
     */
    private BaseAdapter catSubAdapter = new BaseAdapter() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = null;
            if (convertView != null) {
                row = (LinearLayout) convertView;
            } else {
                row = (LinearLayout) LayoutInflater.from(getActivity())
                        .inflate(R.layout.cat_item, parent, false);
            }
            TextView tvName = (TextView) row
                    .findViewById(R.id.cat_name);
            String tvNameValue = listSubCategory.get(position).subCatName;
            tvName.setText(tvNameValue);
            tvName.setTextColor(Color.LTGRAY);
            if (selectedSubCat == position) {
                row.setBackgroundColor(0xFF1286BF);
                tvName.setTextColor(0xFF272727);
            } else {
                row.setBackgroundColor(0);
            }
            return row;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return listSubCategory.get(position);
        }

        @Override
        public int getCount() {
            return listSubCategory.size();
        }
    };

    /**
     * When category data exists, rebuilds the categories, selects "All" and loads every radio
     * using an empty filter. listSubCategory and selectedSubCat keep their earlier values.
     */
    @Override
    public void refreshData() {
        List<ContentCatRadio> listCategory = MasterData.allData.getListRadioCat();
        if (listCategory != null && listCategory.size() > 0) {
            selectedCat = SELECT_ALL;
            listFormatCat = convertList(listCategory);
            radios = MasterData.allData.getListBy("Radio", "");
            itemAdapter.notifyDataSetChanged();
            categoryAll.setBackgroundColor(0xFF1286BF);
        }
        catAdapter.notifyDataSetChanged();
        loadData();
        itemAdapter.notifyDataSetChanged();
    }

    /**search radio to play*/
    public void playAtChannel(ContentBase radio) {
        if (radio != null) {
            String catName =  radio.content_genre_name;
            // Splits on a literal pipe, escaped because split takes a regex. For example,
            // "Rock|Classic" gives ["Rock", "Classic"], and "Jazz" gives ["Jazz"].
            String [] catHashName = catName.split("\\|");
            if(catHashName != null && catHashName.length >= 1){
                String mainCat = catHashName[0];
                int position = 0;
                // A position equal to the size means no category has that name, and nothing
                // further happens.
                for(position = 0; position < listFormatCat.size(); position++){
                    if(mainCat.equals(listFormatCat.get(position).catName)){
                        break;
                    }
                }
                if(position < listFormatCat.size()){
                    // Loads the main category's radios first. A matching subcategory then narrows
                    // radios further before the id search.
                    clickMainCategoryAt(position);
                    //find sub category
                    if(catHashName.length >= 2){
                        String subCatName  = catHashName[1];
                        List<SubCategory> listSubCatgory = listFormatCat.get(position).subCategories;
                        for(int i = 0; i < listSubCatgory.size(); i++){
                            SubCategory thisItem = listSubCatgory.get(i);
                            if(thisItem.subCatName.equals(subCatName)){
                                // The slide animation replaces the list only when it ends.
                                listSubCategory = listSubCatgory;
                                clickSubCategoryAt(i);
                                break;
                            }
                        }
                    }
                    //find position of radio in listRadio
                    for(int i = 0; i< radios.size(); i++){
                        ContentBase  radioAti = radios.get(i);
                        if(radioAti.id.equals(radio.id)){
                            clickRadioChannel(i);
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
    * Set favorite task
    * */
    private class SetFavoriteTask extends AsyncTask<String, Void, FavoriteCode> {
        // The radio that the task was started for.
        private String videoId, typeId;

        /**
         * Runs off the main thread and calls the service with the stored user credentials. A
         * connection error or ServiceException leaves the result null, and onPostExecute handles
         * null by only hiding progress.
         */
        @Override
        protected FavoriteCode doInBackground(String... param) {
            // Kept in fields because onPostExecute, on the main thread, needs them to build the
            // cached favorite item.
            videoId = param[0];
            typeId = param[1];
            FavoriteCode response = null;
            try {
                response = FavoriteService.setFavorite(MasterData.userInfo.username,
                        MasterData.userInfo.token, videoId, null, typeId);
            } catch (HttpHostConnectException e) {
                ((MainActivity) getActivity()).showConnectionError();
            } catch (ServiceException e) {
                e.printStackTrace();
                if (e.message != null){
                    ((MainActivity) getActivity()).showAlertDialog(e.message);
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(FavoriteCode favoriteCode) {
            // Every branch hides the progress indicator that the dialog's positive button turned
            // on. A non-"1" response shows the server's message.
            super.onPostExecute(favoriteCode);
            if (favoriteCode != null){
                // "1" marks success. The local cache is created on demand and the new item is
                // appended, so the grid's star appears without a refetch. The item is the radio the
                // task was started for.
                if ("1".equals(favoriteCode.response)){
                    if (MasterData.fav == null){
                        MasterData.fav = new FavoriteResult();
                    }
                    if (MasterData.fav.favoriteList == null){
                        MasterData.fav.favoriteList = new ArrayList<FavoriteItem>();
                    }
                    MasterData.fav.favoriteList.add(FavoriteItem.createRadioFavItem(favoriteCode.favorite_id,
                            typeId, videoId));
                    itemAdapter.notifyDataSetChanged();
                    ((MainActivity) getActivity()).showProgress(false);
                    Toast.makeText(getActivity(), getString(R.string.add_favorite_item), Toast.LENGTH_SHORT).show();
                }else{
                    ((MainActivity) getActivity()).showProgress(false);
                    Toast.makeText(getActivity(), favoriteCode.message, Toast.LENGTH_SHORT).show();
                }
            }else{
                ((MainActivity) getActivity()).showProgress(false);
            }
        }
    }

    /**
     * Binds grid cells from radios: the index and name, plus a star when any cached favorite's
     * content_id equals the radio's id.
     */
    protected BaseAdapter itemAdapter = new BaseAdapter() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = null;
            if (convertView != null) {
                row = (LinearLayout) convertView;
            } else {
                row = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
                        R.layout.vod_fav_list_item, parent, false);
            }

            // only the first row of the two-column grid shows the top border
            View topBorder = row.findViewById(R.id.list_item_top_border);
            // Other cells use INVISIBLE rather than GONE, so the border still takes up its space
            // and all cells keep the same height.
            if (position >= 0 && position <= 1){
                topBorder.setVisibility(View.VISIBLE);
            }else{
                topBorder.setVisibility(View.INVISIBLE);
            }

            ImageView imgFav = (ImageView) row.findViewById(R.id.item_fav_image);
            // Hidden first on every bind because cells are recycled, and then shown only on a
            // match.
            imgFav.setVisibility(View.GONE);
            List<FavoriteItem> favoriteItems = null;
            if (MasterData.fav != null){
                favoriteItems = MasterData.fav.favoriteList;
            }
            if (favoriteItems != null){
                for (int i=0; i<favoriteItems.size(); i++){
                    if (radios.get(position).id.equals(favoriteItems.get(i).content_id)){
                        imgFav.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
            TextView tv = (TextView) row.findViewById(R.id.item_id);
            tv.setText(radios.get(position).index);
            tv = (TextView) row.findViewById(R.id.item_name);
            tv.setText(radios.get(position).name);
            return row;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return radios.get(position);
        }

        @Override
        public int getCount() {
            return radios.size();
        }
    };

    /**
     * Delete favorite task
     * */
    private class DeleteFavoriteTask extends AsyncTask<String, Void, FavoriteCode> {

        /**
         * Runs off the main thread and sends the favorite record's id. Failures return null, as in
         * SetFavoriteTask.
         */
        @Override
        protected FavoriteCode doInBackground(String... param) {
            String favoriteId = param[0];
            FavoriteCode response = null;
            try {
                response = FavoriteService.deleteFavorite(MasterData.userInfo.username,
                        MasterData.userInfo.token, favoriteId);
            } catch (HttpHostConnectException e) {
                ((MainActivity) getActivity()).showConnectionError();
            } catch (ServiceException e) {
                e.printStackTrace();
                if (e.message != null){
                    ((MainActivity) getActivity()).showAlertDialog(e.message);
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(FavoriteCode favoriteCode) {
            super.onPostExecute(favoriteCode);
            if (favoriteCode != null){
                if ("1".equals(favoriteCode.response)){
                    // Creates the cache if it is missing, so the removal loop below runs safely on
                    // an empty list.
                    if (MasterData.fav == null){
                        MasterData.fav = new FavoriteResult();
                    }
                    if (MasterData.fav.favoriteList == null){
                        MasterData.fav.favoriteList = new ArrayList<FavoriteItem>();
                    }
                    // Removes the first cached item whose id equals the favorite_id returned in
                    // the response, so the grid's star disappears on the next bind.
                    for (int i=0; i<MasterData.fav.favoriteList.size(); i++){
                        FavoriteItem item = MasterData.fav.favoriteList.get(i);
                        if (item.id.equals(favoriteCode.favorite_id)){
                            MasterData.fav.favoriteList.remove(i);
                            break;
                        }
                    }
                    itemAdapter.notifyDataSetChanged();
                    ((MainActivity) getActivity()).showProgress(false);
                    Toast.makeText(getActivity(), getString(R.string.delete_favorite_item), Toast.LENGTH_SHORT).show();
                }else{
                    ((MainActivity) getActivity()).showProgress(false);
                    Toast.makeText(getActivity(), favoriteCode.message, Toast.LENGTH_SHORT).show();
                }
            }else{
                ((MainActivity) getActivity()).showProgress(false);
            }
        }
    }

}
