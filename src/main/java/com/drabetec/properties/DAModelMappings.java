/*
 * Declares two shared constant lists of long values, one for left and one for right.
 */
package com.drabetec.properties;

import java.util.List;

public class DAModelMappings {

    public static final List<Long> duraAceLeftList = null;

    public static final List<Long> duraAceRightList = null;

}
