package com.renvorix.bolidproductcatalogue;

/**
 * Has no fields or message of its own; only the type marks an update failure.
 */
public class UpdateException
   extends
      Exception
{

}
