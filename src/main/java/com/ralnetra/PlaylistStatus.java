package com.ralnetra;

/**
 * The steps a playlist manager goes through, stored by name so that readStatus can read them back.
 */
public enum PlaylistStatus {
  /**
   * Renaming a constant makes a status stored under the old name unreadable.
   */
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  CANCELLED_EXPANDING,
  ERROR_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
