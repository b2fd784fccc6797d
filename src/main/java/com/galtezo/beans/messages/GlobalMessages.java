/*
 * Typed ArrayList of GlobalMessage that adds nothing beyond the list itself.
 */
package com.galtezo.beans.messages;

import java.util.ArrayList;

/**
 * A list of global messages.
 */
public class GlobalMessages extends ArrayList<GlobalMessage> {

    private static final long serialVersionUID = 1L;
}
