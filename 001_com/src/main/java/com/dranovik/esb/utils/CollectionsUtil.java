package com.dranovik.esb.utils;

import java.util.Collection;
import java.util.Map;

public class CollectionsUtil {

  public static boolean isNotEmpty(Object o) {
    if (o == null) {
      return false;
    }
    if (o instanceof Collection) {
      Collection c = (Collection) o;
      return !c.isEmpty();
    } else if (o instanceof Map) {
      Map m = (Map) o;
      return !m.isEmpty();
    } else if (o instanceof String[]) {
      String[] s = (String[]) o;
      return s.length > 0;
    } else if (o instanceof Integer[]) {
      Integer[] s = (Integer[]) o;
      return s.length > 0;
    }
    return false;
  }


}
