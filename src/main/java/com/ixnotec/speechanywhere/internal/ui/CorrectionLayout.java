/*
 * Builds a correction panel from an XML payload. The constructor parses the XML into items,
 * inflates the root layout and sets the cancel and title texts for the given language tag. It
 * copies the theme's window background and hands the items to an inner pager adapter, which lays
 * them out on one or two pages; with two pages a row of dots tracks the selected page. Each
 * alternative or command button carries its item id as tag and passes it to the controller's
 * choose method on click, so setController must be called before any click. chooseDefault sends an
 * empty choice unless setChosen(true) was called first.
 */
package com.ixnotec.speechanywhere.internal.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixnotec.speechanywhere.internal.CorrectionParser;
import com.ixnotec.speechanywhere.internal.CorrectionParser.CorrectionItem;
import com.ixnotec.speechanywhere.internal.Logger2;
import com.ixnotec.speechanywhere.internal.SDKResources;
import com.ixnotec.speechanywhere.internal.core.VuiControllerBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class CorrectionLayout {
	private Context context;
	private View rootView;
	private VuiControllerBase controller;
	/**
	 * Created only when the adapter has more than one page and stays null otherwise, which is why
	 * highlightDot checks the page count before reading it.
	 */
	private List<ImageView> dotViews;
	private String guid;
	private String xml;
	private CorrectionPagerAdapter pagerAdapter;
	/**
	 * Set only through setChosen; clicking a button does not change it, and chooseDefault reads it
	 * to decide whether to send the empty choice.
	 */
	private boolean chosen = false;
	
	private List<CorrectionItem> correctionItems;
	
	public CorrectionLayout(Context context, String guid, String xml, String _language) {
		Logger2.e("CorrectionLayout", "ctor");
		this.context = context;
		// Must run before the adapter is built below, because the adapter is given
		// correctionItems, which this call fills.
		setCorrectionData(guid, xml);
		LayoutInflater inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(SDKResources.getInstance(this.context).layout.com_ixnotec_speechanywhere_correction_layout,null);
		
		// Strings in the requested language come from these resources, while drawables for the
		// dots are still loaded from the context's own resources.
		Resources localizedResources = getLocalizedResources(context, _language);
		
		final String cancelString = localizedResources.getString(SDKResources.getInstance(this.context).string.com_ixnotec_speechanywhere_correction_layout_cancel);
		final String titleString = localizedResources.getString(SDKResources.getInstance(this.context).string.com_ixnotec_speechanywhere_correction_layout_hint);
		
		Button doneButton = (Button)rootView.findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_layout_done_button);
		TextView titleView = (TextView)rootView.findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_title);
		
		doneButton.setText(cancelString);
		titleView.setText(titleString);
		
		TypedValue typedValue = new TypedValue();
		// The window background may resolve to a color or to a drawable resource; passing true
		// makes resolveAttribute follow references to the final value.
		if( context.getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true) ) {
			// A type outside the color-int range is treated as a resource id and loaded as a
			// drawable; inside that range, data already holds the color.
			if( typedValue.type < TypedValue.TYPE_FIRST_COLOR_INT || typedValue.type > TypedValue.TYPE_LAST_COLOR_INT ) {
				Drawable bg = context.getResources().getDrawable(typedValue.resourceId, context.getTheme());
				if( null != bg ) {
					rootView.setBackground(bg);
				}
			}
			else {
				rootView.setBackgroundColor(typedValue.data);
			}
		}
		

		
		ViewPager viewPager = (ViewPager) rootView.findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_layout_pager);
        // The adapter builds all its pages inside its constructor, so its page count is final by
        // the time createDots runs on the next line.
        pagerAdapter = new CorrectionPagerAdapter(this.context, correctionItems, localizedResources);
        viewPager.setAdapter(pagerAdapter);
        createDots();
        
        final ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrollStateChanged(int state) {}
            @Override public void onPageScrolled(int position, float offset, int offsetPx) {}
            
            @Override
            public void onPageSelected(int position)
            {
                highlightDot(position);
            }
        }; 
        
        viewPager.addOnPageChangeListener(listener); 
        // The listener is not invoked for the page shown at start, so the first highlight is
        // posted to run after the pager is attached, marking the current item's dot.
        viewPager.post(new Runnable()
        {
            @Override
            public void run() 
            {
                listener.onPageSelected(viewPager.getCurrentItem());
            }
        });
	}
	
	/**
	 * Splits on '-' and keeps at most two tokens as language and region: "en-US" gives language
	 * "en" and region "US", "de" gives an empty region, and a third token such as in "zh-Hant-TW"
	 * is ignored.
	 */
	private Locale parseLocale(String _language) {
		StringTokenizer st = new StringTokenizer(_language, "-");
		String lang = "";
		String region = "";
		if(st.hasMoreTokens()) {
			lang = (String)st.nextElement();
		}
		if(st.hasMoreTokens()) {
			region = (String)st.nextElement();
		}
		return new Locale(lang, region);
	}
	
	/**
	 * Copies the current configuration, replaces only its locale, and returns the resources of a
	 * configuration context, so strings resolve for that locale while the passed context keeps its
	 * own configuration.
	 */
	private Resources getLocalizedResources(Context context, String _language) {
		Locale locale = parseLocale(_language);
		
		Resources curRes = context.getResources();
		Configuration configuration = curRes.getConfiguration();
		Configuration conf = new Configuration(configuration);
		conf.setLocale(locale);
		
		Context lContext = context.createConfigurationContext(conf);
		return lContext.getResources();
	}
	
	/**
	 * Adds one inactive dot per page, in page order, so dot index i matches pager position i;
	 * setMargins takes pixels, giving 10 px on each side.
	 */
	private void createDots() {
		if(pagerAdapter.getPageCount() > 1) {
			
			dotViews = new ArrayList<ImageView>();
			
			RelativeLayout layout = (RelativeLayout) rootView
					.findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_layout_viewPagerIndicator);
			layout.setVisibility(View.VISIBLE);
			
			LinearLayout dotsLayout = (LinearLayout)rootView
					.findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_layout_viewPagerCountDots);
		
			for (int i = 0; i < pagerAdapter.getPageCount(); i++) {
				ImageView dot = new ImageView(context);
				dot.setImageDrawable(context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_correction_layout_inactive_dot));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				params.setMargins(10, 0, 10, 0);
				dotsLayout.addView(dot, params);

				dotViews.add(dot);
			}
		}
	}

	/**
	 * Resets every dot and gives only the dot at position the active drawable, so exactly one dot
	 * is active after each call.
	 */
	private void highlightDot(int position) {
		if(pagerAdapter.getPageCount() > 1) {
			Resources res = context.getResources();

			for (int i = 0; i < pagerAdapter.getPageCount(); i++) {
				ImageView dot = dotViews.get(i);
				Drawable drawable = res.getDrawable(position == i ? SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_correction_layout_active_dot
						: SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_correction_layout_inactive_dot);
				dot.setImageDrawable(drawable);
			}
		}
	}

	/**
	 * The raw guid and xml are kept unchanged so getGuid and getXml can return them later.
	 */
	private void setCorrectionData(String guid, String xml) {
		Logger2.e("CorrectionLayout", "setCorrectionData guid=" + guid + " xml="+xml);
		this.guid = guid;
		this.xml = xml;
		CorrectionParser parser = new CorrectionParser();
		this.correctionItems = parser.parse(xml);
	}
	
	public class CorrectionPagerAdapter extends PagerAdapter
    {
		/**
		 * Starts at two and is lowered to one in the constructor; buildPages and getCount both
		 * read it.
		 */
		private int pageCount = 2;
		private Context context;
		private List<CorrectionItem> items;
		private Resources resources;
		
		private View secondPage;
		private View firstPage;
		
        public CorrectionPagerAdapter(Context context, List<CorrectionItem> items, Resources resources) 
        {        	
        	this.context = context;
        	this.items = items;
        	this.resources = resources;
        	
        	int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        	
    		// One page is used on large or bigger screens, in landscape, or when there are at most
    		// five enabled alternatives. For example, a portrait phone with 7 enabled alternatives
    		// gets two pages, while with 5 it gets one.
    		if(screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE || countAlternatives(items) <= 5 || this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
    			pageCount = 1;
    		}
    		
        	// Must follow the page-count decision, since buildPages chooses which layouts to
        	// inflate from pageCount.
        	buildPages();
        }
  
        /**
         * Counts only items whose type equals "alternative" ignoring case and that are enabled; an
         * empty list gives 0.
         */
        private int countAlternatives(List<CorrectionItem> items) {
        	int altsCount = 0; 
        	if(items.size() > 0) {
        		for(CorrectionItem item:items) {
        			if(item.type.equalsIgnoreCase("alternative")) {
        				if(item.enabled) {
        					altsCount++;
        				}
        			}
        		}
        	}
        	
        	return altsCount;
        }
        private void buildPages() {
        	
        	LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	
        	final int altsCount =countAlternatives(items); 
        	// With two pages the alternatives and commands get separate layouts; with one page a
        	// combined layout is used as both pages, so position 0 returns that single view.
        	if(pageCount > 1)
        	{
        		firstPage = inflater.inflate(SDKResources.getInstance(context).layout.com_ixnotec_speechanywhere_correction_alternatives_layout, null);
        		secondPage = inflater.inflate(SDKResources.getInstance(context).layout.com_ixnotec_speechanywhere_correction_command_layout, null);
        	}
        	else {
        		secondPage = inflater.inflate(SDKResources.getInstance(context).layout.com_ixnotec_speechanywhere_correction_alternatives_with_command_layout, null);
        		firstPage = secondPage;
        	}
        	
        	View wrapper = null;
        	
        	LinearLayout cmdsLayout2 = null;
        	// Comparing references tells the two modes apart: distinct views mean two pages.
        	if(secondPage != firstPage) {
        		//we have two pages, and so we don't need to show the separator at any time
        	}
        	else {
        		// The wrapper exists only in the combined layout; in two-page mode it stays null
        		// and every weight change below is skipped.
        		wrapper = secondPage.findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_alternatives_layout_wrapper);
        		View separator = secondPage.findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_layout_separator);
        		// The separator between alternatives and commands is shown only when there are
        		// alternatives to separate.
        		if(altsCount > 0) {
        			separator.setVisibility(View.VISIBLE);
        		}
        		cmdsLayout2 = (LinearLayout)secondPage.findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_layout_commands);
        		
        		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)cmdsLayout2.getLayoutParams();
        		    
        		// Sets a 24 px start margin and a 24 px left margin on the commands column,
        		// keeping the other margins.
        		params.setMarginStart(24);
            	params.setMargins(24, params.topMargin, params.rightMargin, params.bottomMargin);
            	cmdsLayout2.setLayoutParams(params);
        	}
        	
        	LinearLayout leftAltsLayout = (LinearLayout)firstPage.findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_layout_alternatives_left);
        	LinearLayout rightAltsLayout = (LinearLayout)firstPage.findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_layout_alternatives_right);
        	
        	// In two-page mode cmdsLayout2 is still null here, so the commands column is looked up
        	// on the command page instead.
        	LinearLayout cmdsLayout = cmdsLayout2;
        		
        		
        	if(cmdsLayout==null)
        	{
        		cmdsLayout = (LinearLayout)secondPage.findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_layout_commands);
        	}
        	
        	int alternativesCount = 0;
        	
        	// With no enabled alternatives the wrapper's weight drops to 0, the left column is
        	// hidden and the title switches to the localized no-alternatives hint; this reaches
        	// rootView, which is already inflated because the outer constructor builds the adapter
        	// after inflating it.
        	if(altsCount == 0) {
        		if(wrapper != null) {
        			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)wrapper.getLayoutParams();
            		params.weight = 0;
        			wrapper.setLayoutParams(params);
        		}
        		
        		leftAltsLayout.setVisibility(View.GONE); 
        		TextView titleView = (TextView)rootView
    					.findViewById(SDKResources.getInstance(context).id.com_ixnotec_speechanywhere_correction_title);
        		titleView.setText(resources.getString(SDKResources.getInstance(context).
        				string.com_ixnotec_speechanywhere_correction_layout_hint_no_alternatives));
        	}
            // Items are placed in list order; disabled items and types other than alternative or
            // command add no button.
            for(CorrectionItem item:items) {
            	if(item.enabled) {
					if (item.type.equalsIgnoreCase("alternative")) 
					{
						// Counts only enabled alternatives, so the shown numbers run 1, 2, 3
						// without gaps left by skipped items.
						alternativesCount++;
						// the first five alternatives go to the left column, the rest to the right one
						if(alternativesCount < 6) {
							addAlternativeItem(item, inflater, leftAltsLayout, alternativesCount);
						}
						else {
							// From the sixth alternative on, the wrapper's weight becomes 2 and
							// the right column is shown; later alternatives repeat this with the
							// same result.
							if(wrapper != null) {
			            		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)wrapper.getLayoutParams();
			            		params.weight = 2;
			        			wrapper.setLayoutParams(params);
							}
							rightAltsLayout.setVisibility(View.VISIBLE);
							addAlternativeItem(item, inflater, rightAltsLayout, alternativesCount);
						}
					} 
					else if (item.type.equalsIgnoreCase("command")) 
					{
						addCommandItem(item, inflater, cmdsLayout);
					} 
				}
            }
        }
        
        /**
         * The button shows the item's first label, so a command item needs at least one label; its
         * id travels in the tag to choose on click.
         */
        private void addCommandItem(CorrectionItem item, LayoutInflater inflater, ViewGroup cmdsLayout) {
        	Logger2.e("CorrectionLayout", "addCommandItem "+item.id);
			Button commandButton = (Button)inflater.inflate(SDKResources.getInstance(context).layout.com_ixnotec_speechanywhere_correction_layout_item, null);
			commandButton.setText(item.labels.get(0));
			commandButton.setTag(item.id);
			commandButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String choice = (String)view.getTag();
					controller.choose(choice);
				}
			});
			cmdsLayout.addView(commandButton);
		}
        
        /**
         * The label is the running number and the text, so the third enabled alternative "word"
         * reads "3. word".
         */
        private void addAlternativeItem(CorrectionItem item, LayoutInflater inflater, ViewGroup altsLayout, int alternativesCount) {
        	Logger2.e("CorrectionLayout", "addAlternativeItem "+item.text);
			Button altButton = (Button)inflater.inflate(SDKResources.getInstance(context).layout.com_ixnotec_speechanywhere_correction_layout_item, null);
			altButton.setText(String.format("%d. %s", alternativesCount, item.text));
			altButton.setTag(item.id);
			altButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String choice = (String)view.getTag();
					controller.choose(choice);
				}
			});
			altsLayout.addView(altButton);
		}
        
        /**
         * Same value as getCount, exposed so the outer class can size and guard the dot row.
         */
        public int getPageCount() {
        	return pageCount;
        }
        
        /**
         * Only detaches the view; the adapter keeps its reference, so instantiateItem can add the
         * same page instance again.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View)object);
        }          

        @Override
        public int getCount()
        {
            return pageCount;
        }

        /**
         * Returns a page built in advance instead of inflating one; getCount is at most 2, so only
         * positions 0 and 1 occur.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
        	View view=null;
        	
        	switch(position) {
        	case 0:
                view = firstPage;
                break;
        	case 1:
                view = secondPage;
                break;
        	}
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }
    }


	public void setController(VuiControllerBase _controller) {
		this.controller = _controller;
    }

	public void setChosen(boolean chosen) {
		this.chosen = chosen;
	}
	
	public String getGuid() {
		return guid;
	}

	public View getView() {
		return rootView;
	}
	
	public String getXml() {
		return xml;
	}

	/**
	 * Sends an empty choice to the controller unless setChosen(true) has been called.
	 */
	public void chooseDefault() {
		if(!chosen) {
			controller.choose("");
		}
	}
	
}
