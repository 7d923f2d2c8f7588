/*
 * Decides from plain numbers whether to show the gentle prompt, so it needs no Android types.
 */
package com.welrirex.podrecznik;

/**
 * Decyzja, czy pokazac lagodna prosbe o aktualizacje.
 */
final class PolitykaAktualizacji {

    /** Pominiety update nie wraca wczesniej niz po 72 godzinach */
    static final long PRZERWA_PO_POMINIECIU_MS = 72L * 60 * 60 * 1000;

    private PolitykaAktualizacji() {}

    static boolean pokazMiekka(
        int zainstalowanaWersja,
        int oferowanaWersja,
        int minimalnaWersja,
        int pominietaWersja,
        long pominietyCzas,
        long teraz
    ) {
        if (oferowanaWersja <= zainstalowanaWersja) return false;
        if (minimalnaWersja > zainstalowanaWersja) return false;
        // A skip blocks only that same version for 72 hours (259,200,000 ms); e.g. skipping 5 at T
        // hides it at T+10 h but not at T+73 h.
        boolean przerwaTrwa = pominietaWersja == oferowanaWersja
            && (teraz - pominietyCzas) >= 0
            && (teraz - pominietyCzas) < PRZERWA_PO_POMINIECIU_MS;
        return !przerwaTrwa;
    }
}
