/*
 * Defines the checked exceptions raised when a catalogue update fails. The failures built with an
 * error code (UpdateFailedException, DownloadFailedException and AccessException) also record that
 * code and their message through Catalogueapp.setError( ) while they are constructed, so creating
 * one has a side effect even if it is never thrown. The other subclasses only carry a message and
 * a cause.
 */
package com.renvorix.bolidproductcatalogue;

public class UpdateException
   extends
      Exception
{
   public UpdateException( )
   {
   }

   UpdateException( String msg, Throwable cause )
   {
      super( msg, cause );
   }

   /**
    * The failures that carry an error code store it as the error record that the ERROR report
    * sends: 1 access, 2 checksum, 3 network, 4 write, 5 interrupt, 6 bad path.
    */
   private UpdateException( String msg, int code, Throwable cause )
   {
      // The code is appended to the message: msg "X" with code 3 gives "X (код 3)", and
      // getMessage( ) then returns that text.
      super( msg + " (код " + code + ")", cause );
      // The stored text is the full message plus, when a cause exists, ": " and the cause's
      // toString( ); the middle argument is always 0 here.
      Catalogueapp.setError( code, 0, getMessage( ) + ( cause != null ? ": " + cause : "" ) );
   }

   public static class UpdateFailedException
      extends
         UpdateException
   {
      public UpdateFailedException( int code, Throwable cause, SelfUpdateInfo info )
      {
         super( "Не удалось загрузить выбранные файлы", code, cause );
      }
   }

   public static class DownloadFailedException
      extends
         UpdateException
   {
      public DownloadFailedException( int code, Throwable cause, SelfUpdateInfo info )
      {
         super( "Не удалось загрузить обязательные файлы", code, cause );
      }
   }

   public static class AccessException
      extends
         UpdateException
   {
      public AccessException( String msg, Throwable cause, int code, SelfUpdateInfo info )
      {
         super( msg, code, cause );
      }
   }

   public static class UpdateAbortedException
      extends
         UpdateException
   {
      public UpdateAbortedException( InterruptedException cause, SelfUpdateInfo info )
      {
         super( "Обновление прервано", cause );
      }
   }

   public static class VersionChangedException
      extends
         UpdateException
   {
      public VersionChangedException( String msg, Throwable cause, SelfUpdateInfo info )
      {
         super( msg, cause );
      }
   }

   public static class SaveFailedException
      extends
         UpdateException
   {
      public SaveFailedException( String msg, java.io.IOException cause, SelfUpdateInfo info )
      {
         super( msg, cause );
      }
   }

   public static class InsufficientSpaceException
      extends
         UpdateException
   {
      public InsufficientSpaceException( String msg, Throwable cause, long requiredBytes, SelfUpdateInfo info )
      {
         super( msg, cause );
      }
   }
}
