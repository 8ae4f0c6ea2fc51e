/*
 * Paged list of "know" items, filtered by a category spinner. Each page comes from Know.listKnows
 * and is shown through an endless list view. onCreate asks for page 1 with no category chosen. The
 * first page builds the adapter, wires the endless list, and only then loads the categories. Later
 * pages are requested by the list through onListViewRequestLoadData. Every request goes through
 * loadData, whose listener passes a reply on only if it still matches the current page counter and
 * category. onKnowListLoad then replaces or appends rows, saves the current time as the last-shown
 * date and advances the counter. Rows whose postModified is after the stored last-read date get a
 * bubble and a bold title.
 */
package com.cymeria.fedme.app.know;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.model.Know;
import com.cymeria.fedme.app.common.model.KnowCategoryTerm;
import com.cymeria.fedme.app.common.ui.custom_widgets.EndlessVerticalListView;
import com.cymeria.fedme.app.common.ui.custom_widgets.IconizedPopupMenu;
import com.cymeria.fedme.app.common.ui.custom_widgets.LinkifiedTextView;
import com.cymeria.fedme.app.emergency.EmergencySelectorActivity;
import com.cymeria.fedme.app.home.HomeActivity;
import com.cymeria.fedme.app.info.InfoActivity;
import com.cymeria.fedme.app.my_profile.MyProfileActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The KnowListListener methods of this class are not handed to Know directly. They are reached
 * only through the filtering listener built in loadData.
 */
public class KnowListActivity extends Activity implements EndlessVerticalListView.EndlessListViewListener, Know.KnowListListener{
    MainApp app;

    ImageView navBarLogo;
    TextView navBarTitle;
    ImageButton navBarMenuButton;
    ImageButton navBarBackButton;
    EndlessVerticalListView listView;

    Spinner spinnerCategories;
    ProgressBar progressBarCategories;

    /**
     * This panel is handed to the list as its loading view and is also toggled by
     * showLoadingInfos, so both may change its visibility.
     */
    RelativeLayout panelCargandoListView;
    RelativeLayout panelError;

    /**
     * It is incremented only after a successful load.
     */
    int listViewNextPageToAsk = START_PAGE;
    EndlessAdapter adapter;

    /**
     * Starts null and is sent as is with the first page request. Picking a category replaces it
     * with that entry's termId.
     */
    String currentSelCategory;
    /**
     * -1 means no stored date, and then getView marks every row as new.
     */
    long lastReadDate;

    ArrayAdapter<KnowCategoryTerm> categoriesAdapter;

    /**
     * Setting an adapter on a Spinner fires onItemSelected once for position 0. This flag swallows
     * that first call, so the page already shown is not fetched a second time.
     */
    boolean spinnerInitialized = false;

    /**
     * Sent as the page size and also used as the end test: a reply with fewer than 20 items stops
     * further paging.
     */
    public static final int ITEMS_BY_PAGE = 20;
    public static final int START_PAGE = 1;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_push_enter, R.anim.anim_push_exit);
        setContentView(R.layout.know__know_list_activity_layout);

        app = (MainApp)this.getApplication();

        captureControls();
        initForm();
        listenEvents();
    }

    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(R.anim.anim_pop_enter, R.anim.anim_pop_exit);
    }

    private void captureControls(){
        navBarBackButton = (ImageButton)findViewById(R.id.navBarBackButton);
        navBarLogo = (ImageView)findViewById(R.id.navBarLogo);
        navBarTitle = (TextView)findViewById(R.id.navBarTitle);
        navBarMenuButton = (ImageButton)findViewById(R.id.navBarMenuButton);
        listView = (EndlessVerticalListView)findViewById(R.id.listView);

        panelCargandoListView = (RelativeLayout)findViewById(R.id.panelCargandoListView);
        panelError = (RelativeLayout)findViewById(R.id.panelError);

        spinnerCategories = (Spinner)findViewById(R.id.spinnerCategories);
        progressBarCategories = (ProgressBar)findViewById(R.id.progressBarCategories);
    }

    private void initForm(){
        // The category spinner shows its progress bar from the start, but the categories are only
        // requested once the first page has loaded.
        showPanelError(false);
        loadData();
        showLoadingCategories(true);

        // The stored date is read once per screen, so the new-item marks stay the same while the
        // list grows.
        lastReadDate = app.preferences.getLong(app.KEY_LAST_DATE_KNOW_ITEM_READ, -1);
    }

    private void listenEvents(){
        navBarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KnowListActivity.this.finish();
            }
        });

        navBarMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final IconizedPopupMenu popup = new IconizedPopupMenu(KnowListActivity.this, navBarMenuButton);
                popup.getMenuInflater().inflate(R.menu.know_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new IconizedPopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()){
                            case R.id.home:
                                Intent intent = new Intent(KnowListActivity.this, HomeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                KnowListActivity.this.startActivity(intent);
                                break;

                            case R.id.emergency:
                                Intent intentEmergency = new Intent(KnowListActivity.this, EmergencySelectorActivity.class);
                                KnowListActivity.this.startActivity(intentEmergency);
                                break;

                            case R.id.my_profile:
                                Intent intentMyProfile = new Intent(KnowListActivity.this, MyProfileActivity.class);
                                KnowListActivity.this.startActivity(intentMyProfile);
                                break;

                            case R.id.about:
                                Intent intentAbout = new Intent(KnowListActivity.this, InfoActivity.class);
                                KnowListActivity.this.startActivity(intentAbout);
                                break;
                        }

                        // Every item, whether matched or not, reports false to the popup.
                        return false;
                    }
                });

                popup.show();
            }
        });


        spinnerCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every call after the swallowed first one refetches from page 1. Choosing the
                // same category again refetches it as well.
                if(spinnerInitialized){
                    KnowCategoryTerm catSel = categoriesAdapter.getItem(position);

                    // The leading "all categories" entry has only its name set, so its termId
                    // keeps whatever default KnowCategoryTerm gives it.
                    currentSelCategory = catSel.termId;
                    // A new category restarts at page 1, which makes onKnowListLoad replace the
                    // adapter instead of appending; a page of the old category still on its way is
                    // dropped by loadData's listener.
                    listViewNextPageToAsk = START_PAGE;

                    loadData();

                    Milog.d("OnItemSelected de Spinner categories");
                }

                spinnerInitialized = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The spinner shows each entry through its toString, as ArrayAdapter does, so the entry text
     * comes from KnowCategoryTerm.
     */
    private void loadSpinnerCategories(){
        showLoadingCategories(true);

        KnowCategoryTerm.listKnowCategories(app.volleyWPClient, app.deviceLang, new KnowCategoryTerm.KnowCatsListListener() {
            @Override
            public void onKnowCatsListLoad(ArrayList<KnowCategoryTerm> infoCategories) {
                showLoadingCategories(false);

                KnowCategoryTerm first = new KnowCategoryTerm();
                first.name = getString(R.string.sabiasque_todas_las_categorias);
                // The "all categories" entry is put at index 0 of the list that came back, so
                // position 0 in the spinner stands for no category filter.
                infoCategories.add(0, first);

                categoriesAdapter = new ArrayAdapter<KnowCategoryTerm>(KnowListActivity.this, android.R.layout.simple_spinner_item, infoCategories);
                categoriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerCategories.setAdapter(categoriesAdapter);
            }

            @Override
            public void onKnowCatsListError(String error) {
                // categoriesAdapter stays null on error, so categories are asked again only the
                // next time the page-1 branch of onKnowListLoad runs.
                showLoadingCategories(false);
            }
        });
    }

    private void loadData(){
        Milog.d("Load data");

        showLoadingInfos(true);
        showPanelError(false);

        // The reply is taken only while the list still waits for this category and page: one that
        // comes back after another category was picked is dropped.
        final String category = currentSelCategory;
        final int page = listViewNextPageToAsk;
        // Category and page are read from the fields at call time. A later change to either makes
        // this reply stale.
        Know.listKnows(app.volleyWPClient, currentSelCategory, ITEMS_BY_PAGE, listViewNextPageToAsk, app.deviceLang, new Know.KnowListListener() {
            @Override
            public void onKnowListLoad(ArrayList<Know> knows) {
                // Example: page 3 of category A is in flight and the user picks B, which sets the
                // counter to 1 and the category to B. The A reply fails both tests and is dropped.
                // A second reply for a page that was already accepted fails too, because the
                // counter has moved past it.
                if (page == listViewNextPageToAsk && TextUtils.equals(category, currentSelCategory))
                    KnowListActivity.this.onKnowListLoad(knows);
            }

            @Override
            public void onKnowListError(String error) {
                // The same test keeps a stale failure from showing the error panel over a list
                // that has since loaded.
                if (page == listViewNextPageToAsk && TextUtils.equals(category, currentSelCategory))
                    KnowListActivity.this.onKnowListError(error);
            }
        });
    }

    @Override
    public void onListViewRequestLoadData() {
        Milog.d("onListViewRequestLoadData");
        loadData();
    }

    @Override
    public void onKnowListLoad(ArrayList<Know> infos) {
        // A null list is ignored: the counter does not move, the date is not saved and the loading
        // panel is left as it is.
        if(infos!=null){
            //Guardamos en preferencias la fecha actual como última visualización
            long unixTime = System.currentTimeMillis() / 1000L;
            Know.saveDateLastShowItem(this.getApplication(), unixTime);

            Milog.d("Numero de elementos devueltos: " + infos.size() );
            Milog.d("Pagina devuelta: " + listViewNextPageToAsk );

            // Page 1 always gets a fresh adapter, so choosing a category replaces the old rows
            // instead of adding to them.
            if(adapter==null || listViewNextPageToAsk == START_PAGE ){
                // ArrayAdapter keeps this reply list as its backing list, and later pages are
                // added into it. itemList points to the same list, so getCount sees the added
                // rows.
                adapter = new EndlessAdapter(this, R.layout.know__know_list_item, infos);
                listView.setAdapter(adapter);
                listView.setListener(KnowListActivity.this);
                listView.setLoadingView(panelCargandoListView);
                // A page asked for before the category changed is dropped, so the new list is not
                // left waiting for it.
                listView.setLoading(false);

                //Cargamos los datos del Spinner de categorías pero solo tras cargar los datos de la primera página
                if(categoriesAdapter==null){
                    loadSpinnerCategories();
                }
            }else{
                // addAll exists on ArrayAdapter only from API 11. Older devices add the items one
                // by one.
                if(infos.size()>0){
                    listView.hideFooterView();
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                        adapter.addAll(infos);
                    }else{
                        for(Know item : infos){
                            adapter.add(item);
                        }
                    }

                    adapter.notifyDataSetChanged();
                    listView.setLoading(false);
                }else{
                    // An empty later page adds nothing, and the size test below turns paging off,
                    // since 0 is less than 20.
                    showLoadingInfos(false);
                }
            }

            // Example: 20 items keep paging on and 7 turn it off. If the last page holds exactly
            // 20 items, one more request returns an empty page, which ends paging.
            if(infos.size()<ITEMS_BY_PAGE){
                listView.loadMoreItems = false;
            }else{
                listView.loadMoreItems = true;
            }

            // The counter advances after every non-null reply, empty ones included, and only here.
            listViewNextPageToAsk++;
        }
    }

    @Override
    public void onKnowListError(String error) {
        // The counter is not advanced, so the next load asks for the same page again.
        showPanelError(true);
        showLoadingInfos(false);
    }

    private void showLoadingCategories(boolean show){
        if(show){
            progressBarCategories.setVisibility(View.VISIBLE);
        }else{
            progressBarCategories.setVisibility(View.GONE);
        }
    }

    private void showLoadingInfos(boolean show){
        if(show){
            panelCargandoListView.setVisibility(View.VISIBLE);
        }else{
            panelCargandoListView.setVisibility(View.GONE);
        }
    }

    private void showPanelError(boolean show){
        if(show){
            panelError.setVisibility(View.VISIBLE);
        }else{
            panelError.setVisibility(View.GONE);
        }
    }

    /**
     * Rows reuse recycled views through a ViewHolder kept in each view's tag, so findViewById runs
     * only when a row view is first inflated.
     */
    private class EndlessAdapter extends ArrayAdapter<Know> {

        List<Know> itemList;
        int layoutId;
        LayoutInflater mInflater;

        public EndlessAdapter(Context context, int resource, List<Know> objects){
            super(context, resource, objects);

            this.itemList = objects;
            this.layoutId = resource;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount(){
            // Counts from the shared backing list, which onKnowListLoad keeps growing through add
            // and addAll.
            return itemList != null ? itemList.size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = mInflater.inflate(layoutId, null);
                holder.lblTitle = (TextView) convertView.findViewById(R.id.lblTitle);
                holder.lblDescription = (LinkifiedTextView) convertView.findViewById(R.id.lblDescription);
                holder.lblFechaPublicacion = (TextView) convertView.findViewById(R.id.lblPublishDate);
                holder.bubbleActualizacion = (TextView) convertView.findViewById(R.id.bubbleNew);

                convertView.setTag(holder);
            } else {
                // A recycled view keeps the state set for its earlier item, so every field below
                // is set again on each call.
                holder = (ViewHolder) convertView.getTag();
            }

            Know item = getItem(position);

            // An empty title or the literal text "null" is shown as "-". The description below
            // follows the same rule.
            if(item.title!=null && !item.title.equals("") && !item.title.equals("null")){
                holder.lblTitle.setText(item.title);
            }else{
                holder.lblTitle.setText("-");
            }

            if(item.description!=null && !item.description.equals("") && !item.description.equals("null")){
                // The description is rendered as HTML into a LinkifiedTextView.
                holder.lblDescription.setText(Html.fromHtml(item.description), TextView.BufferType.SPANNABLE);
            }else{
                holder.lblDescription.setText("-");
            }

            long timestampLong = item.postModified *1000L;
            // With DAY_IN_MILLIS as the minimum resolution, any time within the current day reads
            // as "Today", and older times read as a day count or a date.
            CharSequence chS = DateUtils.getRelativeTimeSpanString(timestampLong, (new Date()).getTime(), DateUtils.DAY_IN_MILLIS );
            holder.lblFechaPublicacion.setText(chS);

            // lastReadDate is compared directly with postModified, so the stored value must use
            // the same unit, which is seconds.
            if(lastReadDate!=-1){
                if(lastReadDate < item.postModified){
                    holder.bubbleActualizacion.setVisibility(View.VISIBLE);
                    holder.lblTitle.setTypeface(holder.lblTitle.getTypeface(), Typeface.BOLD);
                }else{
                    holder.bubbleActualizacion.setVisibility(View.GONE);
                    // A recycled row may still carry a bold face from an earlier item.
                    // Typeface.create with NORMAL builds a non-bold face, whereas passing NORMAL
                    // to setTypeface would keep the current face.
                    holder.lblTitle.setTypeface(Typeface.create(holder.lblTitle.getTypeface(), Typeface.NORMAL));
                }
            }else{
                // With no stored date, every row is marked new.
                holder.bubbleActualizacion.setVisibility(View.VISIBLE);
                holder.lblTitle.setTypeface(holder.lblTitle.getTypeface(), Typeface.BOLD);
            }


            return convertView;
        }

        /**
         * Holds the four child views of a row so they are looked up only once per inflated view.
         */
        public class ViewHolder {
            TextView lblTitle;
            LinkifiedTextView lblDescription;
            TextView lblFechaPublicacion;
            TextView bubbleActualizacion;
        }
    }
}
