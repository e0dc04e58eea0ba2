/*
 * Shows a titled alert dialog with an HTML-formatted message and one OK button, then reports its
 * closing through the abstract onDialogClosed( ). The constructor picks the context and holds it
 * weakly; show( ) posts the dialog's creation to that context's main looper, so the context must
 * not have been collected either when show( ) is called or when the posted code runs.
 */
package com.renvorix.bolidproductcatalogue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;

import java.lang.ref.WeakReference;

public abstract class MessageDialog
{
   private final String title;
   private final String message;
   private final WeakReference< Context > contextRef;

   public MessageDialog(
      String title,
      String message,
      Context context )
   {
      this.title = title;
      this.message = message;
      // A FragmentActivity that is finishing is replaced by the activity that
      // Catalogueapp.getActivity( ) returns; any other context is kept as given.
      if( context instanceof androidx.fragment.app.FragmentActivity )
      {
         androidx.fragment.app.FragmentActivity activity = (androidx.fragment.app.FragmentActivity)context;
         if( activity.isFinishing( ) )
            contextRef = new WeakReference< Context >(
               Catalogueapp.getActivity( ) );
         else
            contextRef = new WeakReference< Context >(
               context );
      } else
         contextRef = new WeakReference< Context >( context );
   }

   public void show( )
   {
      Runnable showDialog = new Runnable( )
      {
         @Override
         public void run( )
         {
            // fromHtml interprets tags in the message, so a literal < or & in plain text must be
            // escaped.
            Spanned spannedMessage = Html.fromHtml( message );
            AlertDialog alertDialog = new AlertDialog.Builder(
               contextRef.get( ) )
                  .setMessage( spannedMessage )
                  .setTitle( title )
                  .setNegativeButton(
                     "OK",
                     new DialogInterface.OnClickListener( )
                     {
                        @Override
                        public void onClick(
                           DialogInterface dialog,
                           int which )
                        {
                           onDialogClosed( );
                        }
                     } )
                  .create( );
            // Cancelling, for example with the back button, also calls onDialogClosed( ), so
            // subclasses learn of a close whether or not OK was tapped.
            alertDialog.setOnCancelListener(
               new DialogInterface.OnCancelListener( )
               {
                  @Override
                  public void onCancel( DialogInterface dialog )
                  {
                     onDialogClosed( );
                  }
               } );
            alertDialog.show( );
         }
      };

      // Posted rather than run directly, so show( ) may be called from any thread. A main thread
      // that waits for the moment shows the dialog once it runs again.
      Handler handler = new Handler( contextRef.get( ).getMainLooper( ) );
      handler.post( showDialog );
   }

   public abstract void onDialogClosed( );
}
