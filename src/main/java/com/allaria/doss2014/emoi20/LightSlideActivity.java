/*
 * Hosts a ViewFlow pager fed by an adapter that holds two pages, both inflated from the same light
 * layout. Configuration changes are passed on to the ViewFlow.
 */
package com.allaria.doss2014.emoi20;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;

import com.allaria.doss2014.emoi20.pageView.ViewFlow;

public class LightSlideActivity extends Activity {
	
	private ViewFlow viewFlow; 
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.light_slide_layout);
        viewFlow =(ViewFlow)this.findViewById(R.id.viewflow);
        mainInfoAdapter adapter = new mainInfoAdapter(this,viewFlow);
        viewFlow.setAdapter(adapter,0);
    }
	@Override
	public void onConfigurationChanged(Configuration newConfig) {  
		super.onConfigurationChanged(newConfig);
		
		// Android calls this only for configuration changes the activity declares it handles; the
		// ViewFlow receives the same configuration.
		viewFlow.onConfigurationChanged(newConfig);
		
	} 
	

 public class mainInfoAdapter extends BaseAdapter {
        
        /**
         * Holds two separate view instances made once in init; getView hands back these fixed
         * views instead of reusing convertView.
         */
        private View[] views = new View[2];
        private LayoutInflater mInflater;

        public mainInfoAdapter(Activity activity,ViewFlow viewFlow) {
          mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          init();
        }

        public mainInfoAdapter(Context context) {
          mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          init();
        }
        

        private void init(){
           if(views==null){
             views = new View[2];
           }
           views[0]=mInflater.inflate(R.layout.activity_light, null);
           views[1]=mInflater.inflate(R.layout.activity_light, null);
	    }
        
        
        public int getCount() {
          // The array is always allocated by the field initializer, so the count is 2.
          return views==null?0:views.length;
        }

        /**
         * Returns the position itself, boxed as an Integer, rather than a data object.
         */
        public Object getItem(int position) {
          return position;
        }

        public long getItemId(int position) {
          return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

       	 // Positions 0 and 1 return their stored page; higher positions return null.
       	 if (position<views.length){
       		 return views[position];
       	 }
           return null;
        }

      }

}
