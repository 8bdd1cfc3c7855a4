package com.google.android.play.corecommon;

public final class R {
  
  private R() {}

  /** com.google.android.play.corecommon.R.style */
  public static final class style {
    private style() {}
    
    public static int Theme_PlayCore_Transparent = 2132018038;
  }
}
