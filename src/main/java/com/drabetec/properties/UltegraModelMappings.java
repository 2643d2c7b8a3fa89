/*
 * Declares two constant lists of long values, left and right, both set to null.
 */
package com.drabetec.properties;

import java.util.List;

public class UltegraModelMappings {

    public static final List<Long> ultegraLeftList = null;

    public static final List<Long> ultegraRightList = null;

}
