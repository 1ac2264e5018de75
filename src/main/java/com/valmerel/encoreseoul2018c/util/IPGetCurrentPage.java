/*
 * Callback contract that hands a PdfRenderer page to whoever implements it.
 */
package com.valmerel.encoreseoul2018c.util;

import android.graphics.pdf.PdfRenderer;

public interface IPGetCurrentPage {

    void getCurrentPage(PdfRenderer.Page currentPage);
}
