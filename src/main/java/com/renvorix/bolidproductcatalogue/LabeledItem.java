/*
 * Pairs an integer id with a text label; equals( ) and hashCode( ) use only the id, so items
 * sharing an id match in sets and maps whatever their labels.
 */
package com.renvorix.bolidproductcatalogue;

public class LabeledItem
{
   final protected String label;
   final protected int id;

   public LabeledItem( int id, String label )
   {
      this.label = label;
      this.id = id;
   }

   public char firstLetter( )
   {
      // The label must be non-empty, or charAt( 0 ) throws.
      return Character.toUpperCase( label.charAt( 0 ) );
   }

   public String getLabel( )
   {
      return label;
   }

   public int getId( )
   {
      return id;
   }

   @Override
   public boolean equals( Object obj )
   {
      if( obj instanceof LabeledItem )
      {
         LabeledItem other = (LabeledItem)obj;

         if( other.id == id )
            return true;
      }

      return false;
   }

   @Override
   public int hashCode( )
   {
      return id;
   }

   @Override
   public String toString( )
   {
      return "[" + Integer.toString( id ) + "] " + label;
   }
}
