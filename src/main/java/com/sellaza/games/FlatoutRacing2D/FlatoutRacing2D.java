/*
 * Entry MIDlet class, with all behaviour inherited from GameMidlet.
 */
package com.sellaza.games.FlatoutRacing2D;

import unnamed.GameMidlet;

public class FlatoutRacing2D extends GameMidlet{
    
    
}
