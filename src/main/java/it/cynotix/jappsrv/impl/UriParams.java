package it.cynotix.jappsrv.impl;

import it.cynotix.lib.collections.PairList;

/**
 * parametri della URI come coppie nome/valore
 */
public class UriParams extends PairList<String,String> {
}
