/*
 * Empty serializable type that declares no fields or behavior.
 */
package com.it.securesystem.data.common;

import java.io.Serializable;

public class Contact implements Serializable {
}
