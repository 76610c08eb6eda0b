/*
 * Operations for keeping overlay cells in a container of type T and repositioning them.
 */
package com.midaza.gl.overlay;

/**
 * 覆盖物容器
  */
public interface OverlayHost<T> {
    int    addCell(OverlayCell cell);
    int    removeCell(OverlayCell cell);
    int    clearCells();
    void   setContainer(T viewGroup);
    void   release();
    void   scheduleUpdate();
}
