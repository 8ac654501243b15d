package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.PagePainter;

import java.util.List;

/**
 * Callback para manejar los resultados de busqueda.
 */
public interface SearchCallback {
    /**
     * Se llama antes de buscar en cada pagina (esto no implica necesariamente que se hayan encontrado resultados)
     */
    void onScanProgress(SearchRequest request, PagePainter currentPage, List<SearchResult> results);

    /**
     * Se llama al finalizar la busqueda completa de todas las paginas (esto no implica necesariamente que se hayan encontrado resultados)
     */
    void onSearchDone(SearchRequest request, List<SearchResult> results);

    /**
     * Se llama despues de buscar en cada pagina.
     *
     * @param request El objeto de solicitud de búsqueda que generó los resultados
     * @param newResults Solo los resultados encontrados en la ultima pagina
     * @param allResults La lista completa de resultados hasta el momento
     */
    void onMoreResults(SearchRequest request, List<SearchResult> newResults, List<SearchResult> allResults);
}
