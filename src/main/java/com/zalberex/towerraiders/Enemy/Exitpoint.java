/*
 * Declares a class with no members, so it holds no state and has no behavior.
 */
package com.zalberex.towerraiders.Enemy;

public class Exitpoint
{

}
