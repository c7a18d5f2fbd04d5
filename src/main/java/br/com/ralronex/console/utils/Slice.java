/*
 * Like Page, but reports hasNext instead of a total element count.
 */
package br.com.ralronex.console.utils;

import java.util.List;

import lombok.Data;

@Data
public class Slice<T> {

    private List<T> content;
    private Long page;
    private Long size;
    private Boolean hasNext;

}
