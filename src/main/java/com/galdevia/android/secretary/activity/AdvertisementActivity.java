/*
 * Lists advertisements fetched through the Advertisement module and opens a detail dialog for the
 * tapped row. init builds the module from the global MineApp.user credentials and starts the first
 * load, and refreshOption repeats that load. Each successful load replaces advertisementList,
 * which holds one string map per entry. generateArray turns the maps into display lines and
 * ToolUtil.showListView shows them, so list positions and map indices match.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Advertisement;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class AdvertisementActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView list;
    private Advertisement advertisement;
    private ArrayList<HashMap<String,String>> advertisementList;

    public static Intent newIntent(Context context){
        return new Intent(context,AdvertisementActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertisement);
        init();
    }

    private void init(){
        list = (ListView) findViewById(R.id.advertisement_list);
        list.setOnItemClickListener(this);
        // The credentials are read once here, when the screen is created; MineApp.user exists
        // because the application's onCreate builds it.
        advertisement = new Advertisement(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        getAdvertisement();
    }

    private void getAdvertisement(){
        advertisement.list(this, new Module2.ResultListener() {
            @Override
            public void onFinish(int resultCode, String resultMessage) {
                // Any non-zero code counts as failure: the list shows the message and
                // advertisementList keeps its previous value.
                if (resultCode != 0){
                    ToolUtil.showErrorListView(AdvertisementActivity.this,list,resultMessage);
                    return;
                }
                advertisementList = advertisement.getAdvertisementList();
                // A null or empty result is replaced by the single default entry, so the list has
                // at least one row after every successful load.
                if (advertisementList == null || advertisementList.isEmpty()){
                    advertisementList = new ArrayList<>();
                    advertisementList.add(Advertisement.DEFAULT_ADVERTISEMENT);
                }
                String[] content = generateArray();
                ToolUtil.showListView(AdvertisementActivity.this,list,content);
            }
        });
    }

    private String[] generateArray(){
        String[] array = new String[advertisementList.size()];
        int i=0;
        for (HashMap<String, String> map : advertisementList) {
            array[i] = map.get("title");
            // A missing seller or type prints a placeholder. For example, title Sale, no seller
            // and type food gives "Sale 商家:无 类型:food".
            array[i] = array[i] + " " + ((TextUtils.isEmpty(map.get("seller")))?"商家:无":("商家:" + map.get("seller")));
            array[i] = array[i] + " " + ((TextUtils.isEmpty(map.get("type")))?"类型:无":("类型:" + map.get("type")));
            i++;
        }
        return array;
    }

    @Override
    protected boolean refreshOption() {
        getAdvertisement();
        // Reloads from the server on refresh and reports the refresh as handled.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes advertisementList directly because generateArray kept its order.
        Advertisement.showAdvertisementDialog(this,advertisementList.get(position),null);
    }
}
