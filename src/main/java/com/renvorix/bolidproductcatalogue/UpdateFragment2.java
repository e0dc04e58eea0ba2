/*
 * Drives a three-page setup wizard for automatic catalogue updates. The first page only advances,
 * the second edits the update preferences and the allowed network type, and the third picks the
 * storage directory and offers a full or partial update. UpdateGrabber worker threads fill the
 * shared fields updateInfo and updateSize, and the view changes they cause are posted to the main
 * looper. Network changes, the network spinner and the return from proxy authentication can each
 * start a new worker when auto-update is allowed and none is alive. The result reaches the host
 * WaitingActivity through setUpdateResult( ) when the auto-update button is tapped.
 */
package com.renvorix.bolidproductcatalogue;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.http.HttpRequester.ProxyAuthException;
import app.http.HttpRequester.RequestException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog fragment for the update wizard. It shows a three-page pager and runs a background thread
 * that asks the update server how much must be downloaded. It listens for network changes between
 * onResume( ) and onPause( ).
 */
public class UpdateFragment2
   extends
      androidx.fragment.app.DialogFragment
   implements
      NetworkStatusListener.NetworkChangeListener
{
   /**
    * Held weakly and set in onCreateView( ); readers check it for null because the pager may be
    * gone when a late click or a worker result arrives.
    */
   protected WeakReference<ViewPager> pagerRef;
   /**
    * A new grab thread is started only when this one is null or no longer alive, except for the
    * first start in onCreateView( LayoutInflater, ViewGroup, Bundle ).
    */
   private Thread grabThread = null;
   /**
    * Total bytes still to download as computed by calculateUpdateSize( ); -1 means not computed
    * yet or interrupted, and showUpdateSize( ) shows -1 as a connection failure.
    */
   private long updateSize = -1;
   /**
    * Server update description, created by the first grab or restored from saved state under
    * "OBTAINED_INFO". While it is null, onNetworkChanged( ) keeps the partial button disabled and
    * the auto-update button reports RESULT_CANCELED.
    */
   private SelfUpdateInfo updateInfo = null;

   /**
    * Maps the stored "Auto_Network" value to its display name. The value is looked up in
    * network_type_names and the same index is read from network_type_pref, so both arrays must
    * keep the same order and length. Returns null when isAdded( ) is false.
    */
   private String getNetworkName( )
   {
      if( !isAdded( ) )
         return null;

      Context context = getActivity( );
      SharedPreferences prefs = PreferenceManager
         .getDefaultSharedPreferences( context );

      // Falls back to "WIFI" when the key is missing; a stored value not in the list falls back to
      // index 0 below.
      String netType = prefs.getString( "Auto_Network", "WIFI" );

      List< String > netNames = Arrays.asList( getResources( )
         .getStringArray( R.array.network_type_names ) );

      int index = netNames.indexOf( netType );
      // no key found in values?
      if( index < 0 )
         index = 0;

      String[] network = getResources( ).getStringArray( R.array.network_type_pref );
      // localized names for networks
      netType = network[ index ];

      return netType;
   }

   public static UpdateFragment2 newInstance( )
   {
      return new UpdateFragment2( );
   }

   @Override
   public void onPause( )
   {
      // Pairs with the registration at the end of onResume( ); unregistered before the superclass call.
      NetworkStatusListener.unregisterListener( this );

      super.onPause( );
   }

   @Override
   public void onResume( )
   {
      super.onResume( );

      Catalogueapp.setInForeground( );

      Dialog dialog = getDialog( );
      if( dialog != null )
      {
         // Outside taps no longer dismiss the wizard, and the window size comes from dimension
         // resources and is applied only when a window exists.
         dialog.setCanceledOnTouchOutside( false );
         Resources res = getResources( );
         int width = res.getDimensionPixelSize( R.dimen.dialogWidth );
         int height = res.getDimensionPixelSize( R.dimen.dialogHeight );
         if( dialog.getWindow( ) != null )
            dialog.getWindow( ).setLayout( width, height );
      }

      NetworkStatusListener.registerListener( this );
   }

   @Override
   public void onSaveInstanceState( Bundle outState )
   {
      // Saves the visible page and the update info under the keys that onCreateView( ) reads back,
      // so a recreated dialog reopens on the same page with the same info.
      ViewPager pager = pagerRef.get( );

      if( pager != null )
         outState.putInt( "LAST_PAGE_NUM", pager.getCurrentItem( ) );
      outState.putParcelable( "OBTAINED_INFO", updateInfo );

      super.onSaveInstanceState( outState );
   }

   /**
    * Computes the bytes still to download for info by comparing it with the locally stored
    * categories; only totalBytes of the result is used. A failure to load the local categories is
    * only printed, and null is passed on in their place; an interruption is printed and rethrown
    * to the caller.
    */
   private static long calculateUpdateSize(
      Context context,
      SelfUpdateInfo info ) throws InterruptedException
   {
      try
      {
         SparseArray< SelfUpdateInfo.UpdateCategory > localCat = null;
         try
         {
            localCat = SelfUpdateInfo.UpdateCategory.loadCategories( context );
         } catch( IOException ex )
         {
            ex.printStackTrace( );
         }

         return UpdateChecker.calculateDownloadSize(
            info,
            null,
            localCat ).totalBytes;
      } catch( InterruptedException ex )
      {
         ex.printStackTrace( );
         throw ex;
      }
   }

   /**
    * Refreshes the third page's size label, warning and buttons for the current network and, when
    * auto-update is allowed, starts a grab unless one is alive or updateInfo is already known. It
    * runs on network changes while resumed and when proxy authentication returns (request code 2),
    * and does nothing once the fragment is detached or has no view. The views are found through
    * getView( ) because the pager keeps all three pages created.
    */
   @Override
   public void onNetworkChanged( )
   {
      if( !isAdded( ) )
         return;

      View view = getView( );
      if( view == null )
         return;
      final View labelUpdateSize = view.findViewById( R.id.labelUpdateSize );
      final TextView labelMobileWarning = view
         .findViewById( R.id.labelMobileWarning );
      final View bPartial = view.findViewById( R.id.bPartial );
      final View bAutoUp = view.findViewById( R.id.bAutoUp );

      String netType = getNetworkName( );

      // update_allowed_Network is formatted with the localized network name to give the warning
      // shown when updates are not allowed on the current network.
      final String errorMessage = String.format(
         getResources( ).getString( R.string.update_allowed_Network ),
         netType );

      if( UpdateChecker.isAutoUpdateAllowed( getActivity( ) ) )
      {
         if( ( grabThread == null || !grabThread.isAlive( ) )
            && updateInfo == null )
         {
            // The worker gets the fixed update host and port and the warning text formatted just
            // above.
            UpdateGrabber grabber = new UpdateGrabber(
               this,
               "updates.example",
               4433,
               errorMessage );

            grabThread = new Thread( grabber );
            grabThread.setName( "GrabSelfUpdateInfo" );
            grabThread.setPriority( 4 );
            grabThread.start( );
         }

         if( labelUpdateSize != null )
            labelUpdateSize.setVisibility( View.VISIBLE );
         // The partial button stays disabled until updateInfo exists; showUpdateSize( ) enables it
         // after a successful size check.
         if( bPartial != null && updateInfo == null )
            bPartial.setEnabled( false );
         if( bAutoUp != null )
            bAutoUp.setEnabled( true );

         if( labelMobileWarning != null )
            labelMobileWarning.setVisibility( View.GONE );
      } else // not allowed
      {
         if( labelMobileWarning != null )
         {
            labelMobileWarning.setVisibility( View.VISIBLE );
            labelMobileWarning.setText( errorMessage );
         }
         // Not allowed: the warning shows the formatted text, the auto-update button is disabled,
         // and the partial button is disabled only while no updateInfo exists.
         if( updateInfo == null && bPartial != null )
            bPartial.setEnabled( false );
         if( bAutoUp != null )
            bAutoUp.setEnabled( false );
      }
   }

   /**
    * Shows the result of a size check. It is called from the grab thread as well as from the UI
    * thread, so all view changes are posted to the main looper. A sizeBytes of -1 shows the
    * connection-failure text and leaves the partial button disabled.
    */
   private void showUpdateSize( long sizeBytes )
   {
      // Returns quietly when the fragment is detached, has no view or the pager was collected, so
      // a late grab result is dropped.
      final androidx.fragment.app.FragmentActivity activity = getActivity( );
      if( !isAdded( ) || activity == null )
         return;

      View view = getView( );
      if( view == null )
         return;

      ViewPager pager = pagerRef.get( );
      if( pager == null )
         return;

      final TextView labelUpdateSize = view
         .findViewById( R.id.labelUpdateSize );
      final Button bPartial = view.findViewById( R.id.bPartial );
      final Button bAutoUp = view.findViewById( R.id.bAutoUp );
      final TextView labelMobileWarning = view
         .findViewById( R.id.labelMobileWarning );

      if( sizeBytes != -1 )
      {
         // Spaces in the formatted size become no-break spaces, so a value such as "12 MB" never
         // wraps between number and unit.
         final String sz = Formatter
            .formatFileSize( getActivity( ), sizeBytes )
            .replace(
               ' ',
               '\u00A0' );

         // An anonymous Handler on the main looper receives the single empty message sent right
         // after it, so handleMessage( ) applies the view changes on the UI thread.
         new Handler( activity.getMainLooper( ) )
         {
            @Override
            public void handleMessage( Message msg )
            {
               super.handleMessage( msg );

               if( labelUpdateSize != null )
               {
                  labelUpdateSize.setText(
                     String.format(
                        getResources( ).getString( R.string.bytes_to_update ),
                        sz ) );
                  labelUpdateSize.setVisibility( View.VISIBLE );
               }
               if( bPartial != null )
               {
                  bPartial.setEnabled( true );
                  bPartial.setVisibility( View.VISIBLE );
               }

               // The warning and the auto-update button follow the network state as read when the
               // message is handled, not when the size was computed.
               if( UpdateChecker.isAutoUpdateAllowed( activity ) )
               {
                  if( labelMobileWarning != null )
                     labelMobileWarning.setVisibility( View.GONE );
                  if( bAutoUp != null )
                     bAutoUp.setEnabled( true );
               }
               else
               {
                  if( labelMobileWarning != null )
                     labelMobileWarning.setVisibility( View.VISIBLE );
                  if( bAutoUp != null )
                     bAutoUp.setEnabled( false );
               }
            }
         }.sendEmptyMessage( 0 );
      } else
      {
         new Handler( getActivity( ).getMainLooper( ) )
         {
            @Override
            public void handleMessage( Message msg )
            {
               super.handleMessage( msg );

               // On failure the auto-update button and the warning are left as they were.
               if( labelUpdateSize != null )
               {
                  labelUpdateSize.setText(
                     "Не удалось подключиться к серверу обновлений" );
                  labelUpdateSize.setVisibility( View.VISIBLE );
               }
               if( bPartial != null )
               {
                  bPartial.setEnabled( false );
                  bPartial.setVisibility( View.VISIBLE );
               }
            }
         }.sendMessage( new Message( ) );
      }
   }

   /**
    * Forwards a tap on a label to the view it labels: getLabelFor( ) gives the target id, the
    * target is searched from the root view and clicked only if it exists and is clickable. Does
    * nothing on API level 17 or lower.
    */
   public void clickLabelTarget( View btnLabel )
   {
      if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 )
         return;

      int idBTarget = btnLabel.getLabelFor( );

      View rootView = btnLabel.getRootView( );
      View btnCheck = rootView.findViewById( idBTarget );
      if( btnCheck != null )
      {
         if( btnCheck.isClickable( ) )
            btnCheck.performClick( );
      }
   }

   /**
    * Runnable for a grab thread: it creates updateInfo for the given host and port when missing
    * and stores the computed size in the fragment. The fragment is held weakly, so a run that
    * starts after it was collected returns at once.
    */
   private static class UpdateGrabber
      implements
         Runnable
   {
      private final String host;
      private final int port;
      private final WeakReference< UpdateFragment2 > fragmentRef;
      private final String errorMessage;

      public UpdateGrabber(
         UpdateFragment2 fragment,
         String host,
         int port,
         String errorMessage )
      {
         this.host = host;
         this.port = port;
         fragmentRef = new WeakReference< UpdateFragment2 >( fragment );
         this.errorMessage = errorMessage;
      }

      @Override
      public void run( )
      {
         final UpdateFragment2 fragment = fragmentRef.get( );
         if( fragment == null )
            return;

         // Stops without touching any view when updates are not allowed on the current network or
         // the fragment is detached.
         if( !UpdateChecker.isAutoUpdateAllowed(
            fragment.getActivity( ) )
            || !fragment.isAdded( ) )
            return;

         try
         {
            Context context = fragment.getActivity( );
            if( context == null )
               return;

            // Synchronized on the fragment so two grab threads cannot both create updateInfo or
            // interleave their writes to updateSize.
            synchronized( fragment )
            {
               // updateInfo is created once and then kept, so later grabs reuse it and only
               // recompute updateSize.
               if( fragment.updateInfo == null )
               {
                  fragment.updateInfo = new SelfUpdateInfo( host, port );
               }

               fragment.updateSize = calculateUpdateSize(
                  context,
                  fragment.updateInfo );
            }

            // Called outside the lock; showUpdateSize( ) posts its view changes to the main
            // looper.
            fragment.showUpdateSize( fragment.updateSize );
         } catch( InterruptedException ex )
         {
            // Interrupted: posts an interrupted text and the network warning and disables both
            // update buttons; the views are looked up on this worker thread but changed only on
            // the main looper.
            if( fragment.getView( ) != null )
            {
               final TextView labelUpdateSize = fragment
                  .getView( )
                  .findViewById( R.id.labelUpdateSize );
               final Button bPartial = fragment.getView( )
                  .findViewById( R.id.bPartial );
               final Button bAutoUp = fragment.getView( )
                  .findViewById( R.id.bAutoUp );
               final TextView labelMobileWarning = fragment.getView( )
                  .findViewById( R.id.labelMobileWarning );
               new Handler(
                  fragment.getActivity( ).getMainLooper( ) )
                  {
                     @Override
                     public void handleMessage( Message msg )
                     {
                        labelUpdateSize.setText( "Прервано?" );
                        bPartial.setEnabled( false );
                        bAutoUp.setEnabled( false );
                        labelMobileWarning.setText( errorMessage );
                        labelMobileWarning.setVisibility( View.VISIBLE );
                     }
                  }.sendEmptyMessage( 0 );
            }
         } catch( ProxyAuthException ex )
         {
            // Proxy credentials are needed: opens ProxyAuth with request code 2, and
            // onActivityResult( ) answers it by calling onNetworkChanged( ), which starts a new
            // grab only while updateInfo is still null.
            Intent proxyIntent = new Intent( fragment.getActivity( ), ProxyAuth.class );
            fragment.startActivityForResult( proxyIntent, 2 );
         } catch( RequestException ex )
         {
            // Any other request failure shows the connection-failure text and the warning and
            // disables both buttons, provided the page views exist.
            ex.printStackTrace( );
            if( fragment.getView( ) != null )
            {
               final TextView labelUpdateSize = fragment
                  .getView( )
                  .findViewById( R.id.labelUpdateSize );
               final Button bPartial = fragment.getView( )
                  .findViewById( R.id.bPartial );
               final Button bAutoUp = fragment.getView( )
                  .findViewById( R.id.bAutoUp );
               final TextView labelMobileWarning = fragment.getView( )
                  .findViewById( R.id.labelMobileWarning );
               // Posts only when the size label and both buttons were all found.
               if( labelUpdateSize != null && bPartial != null
                  && bAutoUp != null )
               {
                  new Handler(
                     fragment.getActivity( ).getMainLooper( ) )
                     {
                        @Override
                        public void handleMessage( Message msg )
                        {
                           labelUpdateSize.setText(
                              "Не удалось подключиться к серверу обновлений" );
                           bPartial.setEnabled( false );
                           bAutoUp.setEnabled( false );
                           labelMobileWarning.setText( errorMessage );
                           labelMobileWarning.setVisibility( View.VISIBLE );
                        }
                     }.sendEmptyMessage( 0 );
               }
            }
         }
      }
   }

   /**
    * Inflates the pager layout, restores the saved page number and updateInfo when a saved state
    * exists (page 0 otherwise), starts the first grab when auto-update is allowed, and installs a
    * three-page adapter whose pages are bound by setupPage( ).
    */
   @Override
   public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState )
   {
      super.onCreateView( inflater, container, savedInstanceState );
      View view = inflater.inflate(
         R.layout.update_view_pager_activity,
         container );

      final int pageNum;
      if( savedInstanceState != null )
      {
         pageNum = savedInstanceState.getInt( "LAST_PAGE_NUM", 0 );
         updateInfo = savedInstanceState.getParcelable(
            "OBTAINED_INFO" );
      } else
         pageNum = 0;

      final ViewPager pager = view.findViewById( R.id.viewPager );
      pagerRef = new WeakReference< ViewPager >( pager );
      // A limit of 3 keeps every page of the three-page adapter created, which setupPage( ) and
      // the worker rely on when they find other pages' views through getView( ).
      pager.setOffscreenPageLimit( 3 );

      // The warning text is formatted once here, so the worker shows the network name as it was
      // when the thread started.
      if( UpdateChecker.isAutoUpdateAllowed( getActivity( ) ) )
      {
         String netType = getNetworkName( );

         final String errorMessage = String.format(
            getResources( ).getString( R.string.update_allowed_Network ),
            netType );
         UpdateGrabber grabber = new UpdateGrabber(
            this,
            "updates.example",
            4433,
            errorMessage );
         grabThread = new Thread( grabber );
         grabThread.setName( "GrabSelfUpdateInfo" );
         grabThread.setPriority( 4 );
         grabThread.start( );
      }

      pager.setAdapter(
         new androidx.viewpager.widget.PagerAdapter( )
         {
            // setupPage is re-run from setPrimaryItem( ) only when the position differs from the last one seen,
            // so repeated calls for the same page do not bind it again.
            private int currentPage = 0;

            @Override
            public int getCount( )
            {
               // Fixed at three; instantiateItem( ViewGroup, int ) has layouts for positions 0 to 2.
               return 3;
            }

            @Override
            public void destroyItem( ViewGroup container, int pos, Object obj )
            {
               // Removes the page that instantiateItem( ) added; the object is the page view
               // itself.
               View view = (View)obj;
               container.removeView( view );
            }

            @Override
            public void setPrimaryItem( ViewGroup container, int pos, Object obj )
            {
               // Because currentPage starts at 0, page 0 becoming primary for the first time is
               // not bound again; instantiateItem( ) has already bound it.
               super.setPrimaryItem( container, pos, obj );
               View view = (View)obj;
               if( currentPage != pos )
               {
                  currentPage = pos;
                  setupPage( container, pos, view );
               }
            }

            @Override
            public Object instantiateItem( ViewGroup container, int pos )
            {
               Activity activity = UpdateFragment2.this.getActivity( );
               if( activity == null )
                  throw new RuntimeException( "Cannot get inflater!" );
               LayoutInflater inflater = activity.getLayoutInflater( );

               View view;
               switch( pos )
               {
                  case 0:
                     view = inflater.inflate(
                        R.layout.update_view_pager_page1,
                        container,
                        false );
                     break;
                  case 1:
                     view = inflater.inflate(
                        R.layout.update_view_pager_page2,
                        container,
                        false );
                     break;
                  case 2:
                     view = inflater.inflate(
                        R.layout.update_view_pager_page3,
                        container,
                        false );
                     break;
                  // Positions past 2 fall back to the first page's layout; getCount( ) keeps
                  // positions within 0 to 2.
                  default:
                     view = inflater.inflate(
                        R.layout.update_view_pager_page1,
                        container,
                        false );
                     break;
               }

               // The position tag lets findViewWithTag( 2 ) find the third page later, from the
               // network spinner and from onActivityResult( ).
               view.setTag( pos );
               container.addView( view );

               // Each new page is bound right away; setPrimaryItem( ) binds it again only when the
               // primary position changes.
               setupPage( container, pos, view );
               return view;
            }

            @Override
            public boolean isViewFromObject( View view, Object obj )
            {
               if( !UpdateFragment2.this.isAdded( ) )
                  return false;

               if( !( obj instanceof View ) )
                  return false;

               // A view matches its object directly, or when a view with the object's id is found
               // under getView( ).
               View objView = (View)obj;
               if( objView.equals( view ) )
                  return true;

               if( UpdateFragment2.this.getView( ).findViewById( objView.getId( ) ) != null )
                  return true;

               return false;
            }
         } );

      pager.setCurrentItem( pageNum );

      return view;
   }

   /**
    * Binds listeners and values for one page: positions 1 and 2 have their own cases, and every
    * other position, 0 included, is treated as the first page. It can run several times for the
    * same page (from instantiateItem( ), setPrimaryItem( ), the network spinner and
    * onActivityResult( )), and each run sets the listeners and values again. It does nothing when
    * detached, without a view, or when container or view is null.
    */
   private void setupPage( ViewGroup container, int pos, View view )
   {
      if( !isAdded( ) || getView( ) == null )
         return;

      if( container == null || view == null )
         return;

      switch( pos )
      {
         default:
         {
            // after first page OK
            Button bOK = view.findViewById( R.id.bOK );
            bOK.setOnClickListener(
               new View.OnClickListener( )
               {
                  @Override
                  public void onClick( View view )
                  {
                     ViewPager pager = pagerRef.get( );
                     if( pager != null )
                        pager.setCurrentItem( 1 );
                  }
               } );
         }
            break;
         case 1:
         {
            // Both preferences default to true when unset.
            boolean checkUpdate = PreferenceManager
               .getDefaultSharedPreferences( getActivity( ) )
               .getBoolean( "CheckUpdate", true );
            boolean allowAutoUpdate = PreferenceManager
               .getDefaultSharedPreferences( getActivity( ) )
               .getBoolean(
                  "AllowAutoUpdate",
                  true );

            Button btnOKwithSettings = view.findViewById(
               R.id.bOKwithSettings );
            btnOKwithSettings.setOnClickListener(
               new View.OnClickListener( )
               {
                  @Override
                  public void onClick( View view )
                  {
                     ViewPager pager = pagerRef.get( );
                     if( pager != null )
                        pager.setCurrentItem( 2 );
                  }
               } );
            // The checkboxes, labels and spinner are found through getView( ), not through the
            // page view, which works because all pages stay in the pager.
            final CheckBox allowAutoUp = getView( ).findViewById(
               R.id.checkBoxAllowAutoUp );
            allowAutoUp.setChecked( allowAutoUpdate );
            allowAutoUp.setOnCheckedChangeListener(
               new CompoundButton.OnCheckedChangeListener( )
               {
                  @Override
                  public void onCheckedChanged(
                     CompoundButton buttonView,
                     boolean isChecked )
                  {
                     Context context = getActivity( );
                     // Each toggle is saved at once with apply( ), which writes to storage in the
                     // background.
                     SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences( context );
                     SharedPreferences.Editor editor = prefs.edit( );
                     editor.putBoolean( "AllowAutoUpdate", isChecked );
                     editor.apply( );
                  }
               } );
            TextView allowAutoUpLabel = getView( ).findViewById( R.id.labelAllowAutoUp );
            allowAutoUpLabel.setOnClickListener(
               new View.OnClickListener( )
               {
                  @Override
                  public void onClick( View btnLabel )
                  {
                     clickLabelTarget( btnLabel );
                  }
               } );

            final CheckBox checkUp = getView( ).findViewById(
               R.id.checkBoxUp );
            checkUp.setChecked( checkUpdate );
            checkUp.setOnCheckedChangeListener(
               new CompoundButton.OnCheckedChangeListener( )
               {
                  @Override
                  public void onCheckedChanged(
                     CompoundButton buttonView,
                     boolean isChecked )
                  {
                     Context context = getActivity( );
                     SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences( context );
                     SharedPreferences.Editor editor = prefs.edit( );
                     editor.putBoolean( "CheckUpdate", isChecked );
                     // Turning update checks off also disables the auto-update checkbox, matching
                     // the initial state set below from checkUpdate.
                     allowAutoUp.setEnabled( isChecked );
                     editor.apply( );
                  }
               } );
            allowAutoUp.setEnabled( checkUpdate );
            TextView checkUpLabel = getView( ).findViewById( R.id.labelUp );
            checkUpLabel.setOnClickListener(
               new View.OnClickListener( )
               {
                  @Override
                  public void onClick( View btnLabel )
                  {
                     clickLabelTarget( btnLabel );
                  }
               } );

            final Spinner spinnerNetwork = getView( ).findViewById( R.id.spinnerNetwork );
            final String defaultNetwork = getResources( ).getString( R.string.default_network );
            Context context = getActivity( );
            SharedPreferences prefs = PreferenceManager
               .getDefaultSharedPreferences( context );

            String networkPreferenceName = prefs.getString( "Auto_Network", defaultNetwork);
            // If Auto_Network holds the default_network string, entry 0 is selected; any other
            // stored value selects entry 1, so only two choices are told apart.
            int netSelection = (defaultNetwork.equals( networkPreferenceName )) ? 0 : 1;
            spinnerNetwork.setSelection( netSelection );

            spinnerNetwork.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener( )
            {
               @SuppressLint("ApplySharedPref")
               @Override
               public void onItemSelected( AdapterView<?> parent, View v, final int pos, long id)
               {
                  if( !isAdded( ) )
                     return;

                  Context context = getActivity( );
                  SharedPreferences prefs = PreferenceManager
                     .getDefaultSharedPreferences( context );
                  SharedPreferences.Editor editor = prefs.edit( );

                  // The selected position indexes network_type_names and that name is stored;
                  // getNetworkName( ) later maps it back to a display name.
                  String[] network = getResources( ).getStringArray( R.array.network_type_names );
                  String netType = network[ pos ];
                  editor.putString( "Auto_Network", netType );
                  // commit( ) writes to storage before returning, unlike the apply( ) used
                  // elsewhere here; the SuppressLint annotation silences the lint warning about
                  // that.
                  editor.commit( );
                  // update the second page, too
                  final ViewPager pager = pagerRef.get( );
                  if( pager != null )
                  {
                     // Tag 2 is the third page; binding it again refreshes its size label, warning
                     // and buttons for the new network.
                     final View view = pager.findViewWithTag( 2 );
                     if( view!= null )
                        setupPage( pager, 2, view );
                  }
                  boolean allowed = UpdateChecker.isAutoUpdateAllowed( getActivity( ) );
                  // A grab starts only when updates are allowed, the info or the size is still
                  // missing, and no grab thread is alive.
                  if( allowed
                        && ( updateInfo == null
                           || updateSize == -1 ) )
                  {
                     if( ( grabThread == null
                           || !grabThread.isAlive( ) ) )
                     {
                        final String errorMessage = String.format(
                           getResources( ).getString( R.string.update_allowed_Network ),
                           getNetworkName( ) );
                        UpdateGrabber grabber = new UpdateGrabber(
                           UpdateFragment2.this,
                           "updates.example",
                           4433,
                           errorMessage );
                        grabThread = new Thread( grabber );
                        grabThread.setName( "GrabSelfUpdateInfo" );
                        grabThread.setPriority( 4 );
                        grabThread.start( );
                     }
                  }
               }

               @Override
               public void onNothingSelected( AdapterView<?> parent )
               {
                  Context context = getActivity( );
                  SharedPreferences prefs = PreferenceManager
                     .getDefaultSharedPreferences( context );
                  SharedPreferences.Editor editor = prefs.edit( );
                  editor.putString( "Auto_Network", defaultNetwork );
                  editor.apply( );
               }
            } );
         }
            break;
         case 2:
            // after the second page OK with auto-load storage
            final Spinner spinnerFilesDirectory = getView( ).findViewById(
               R.id.spinnerFilesDirectory );
            // StorageInfo provides names for display and paths to store, in the same order, with
            // selectedPath as the current choice; a spinner position indexes both arrays.
            final Catalogueapp.StorageInfo storageInfo = Catalogueapp.getStorageInfo(
               getActivity( ) );

            final Activity activity = getActivity( );
            if( activity != null )
            {
               ArrayAdapter< String > adapter = new ArrayAdapter< String >(
                  activity,
                  android.R.layout.simple_spinner_dropdown_item,
                  storageInfo.names );

               spinnerFilesDirectory.setAdapter( adapter );
            }
            // Selects the entry whose path equals selectedPath, or entry 0 when none matches;
            // false turns off the selection animation.
            int spinnerIndex = 0;
            for( int i = 0; i < storageInfo.paths.length; ++i )
            {
               if( storageInfo.paths[ i ].equals( storageInfo.selectedPath ) )
               {
                  spinnerIndex = i;
                  break;
               }
            }
            spinnerFilesDirectory.setSelection( spinnerIndex, false );

            // Each selection sets the files directory right away, and no selection falls back to
            // the path that was current when the page was bound.
            spinnerFilesDirectory.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener( )
            {
               @Override
               public void onItemSelected(
                  AdapterView< ? > parent,
                  View view,
                  int pos,
                  long id )
               {
                  String selected = storageInfo.paths[ pos ];

                  Catalogueapp.setFilesDirectory( selected );
               }

               @Override
               public void onNothingSelected( AdapterView< ? > parent )
               {
                  Catalogueapp.setFilesDirectory( storageInfo.selectedPath );
               }
            } );

            Button bAutoUpdate = view.findViewById( R.id.bAutoUp );
            bAutoUpdate.setOnClickListener(
               new View.OnClickListener( )
               {
                  @Override
                  public void onClick( View view )
                  {
                     // Dismisses first, then reports RESULT_OK with updateInfo, or RESULT_CANCELED
                     // when none was obtained; the host activity must be a WaitingActivity or the
                     // cast throws.
                     dismiss( );

                     WaitingActivity activity = (WaitingActivity)getActivity( );
                     if( activity != null )
                     {
                        if( updateInfo != null )
                           activity.setUpdateResult(
                              Activity.RESULT_OK,
                              updateInfo );
                        else
                           activity.setUpdateResult(
                              Activity.RESULT_CANCELED,
                              null );
                     }
                  }
               } );

            Button bPartialUpdate = getView( ).findViewById( R.id.bPartial );
            bPartialUpdate.setOnClickListener(
               new View.OnClickListener( )
               {
                  @Override
                  public void onClick( View view )
                  {
                     Intent intent = new Intent(
                        getActivity( ),
                        PartialLoadingActivity.class );
                     // Passes the current updateInfo, which is still null if no grab has created
                     // it yet.
                     intent.putExtra( "UPDATE_INFO", updateInfo );
                     intent.putExtra( "DISABLE_UPDATE", true );
                     // Request code 6 is handled in onActivityResult( int, int, Intent ), which recomputes the
                     // size and refreshes this page.
                     startActivityForResult( intent, 6 );
                  }
               } );

            // Shows the size known so far; a grab that is still running updates it again when it
            // finishes.
            showUpdateSize( updateSize );

            final TextView labelMobileWarning = getView( ).findViewById(
               R.id.labelMobileWarning );
            String netType = getNetworkName( );
            final String message = String.format(
               getResources( ).getString( R.string.update_allowed_Network ),
               netType );
            labelMobileWarning.setText( message );
            // The warning and the auto-update button follow whether updates are allowed on the
            // current network; INVISIBLE keeps the warning's space in the layout.
            if( UpdateChecker.isAutoUpdateAllowed( getActivity( ) ) )
            {
               labelMobileWarning.setVisibility( View.INVISIBLE );
               bAutoUpdate.setEnabled( true );
            }
            else
            {
               labelMobileWarning.setVisibility( View.VISIBLE );
               bAutoUpdate.setEnabled( false );
            }

            break;
      }
   }

   /**
    * Request code 2, the return from the proxy credentials, checks again. Request code 6 is the
    * return from partial loading: on RESULT_OK it recomputes the remaining size from updateInfo;
    * an interruption sets updateSize to -1 and skips the refresh. The third page is rebuilt only
    * if it is the current page.
    */
   @Override
   public void onActivityResult( int requestCode, int resultCode, Intent data )
   {
      super.onActivityResult( requestCode, resultCode, data );

      // Other request codes only reach the superclass.
      switch( requestCode )
      {
         case 2:
            onNetworkChanged( );
            break;
         case 6:
         {
            if( !isAdded( ) )
               return;

            if( resultCode == Activity.RESULT_OK )
            {
               try
               {
                  updateSize = calculateUpdateSize( getActivity( ), updateInfo );
               } catch( InterruptedException ex )
               {
                  // An interrupted recompute marks the size as unknown and leaves the page as it
                  // was.
                  updateSize = -1;
                  return;
               }
            }

            ViewPager pager = pagerRef.get( );
            if( pager != null && pager.getCurrentItem( ) == 2 )
            {
               final View view = pager.findViewWithTag( 2 );
               if( view != null )
                  setupPage( pager, 2, view );
            }
         }
            break;
      }
   }
}
