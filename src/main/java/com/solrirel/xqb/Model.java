/*
 * Declares an empty public class with no fields or methods.
 */
package com.solrirel.xqb;

public class Model{

}
