/*
 * Enum of the two modules, each carrying a short codigo string exposed by a Lombok getter.
 */
package br.com.ralronex.console.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum Modulo {

    FINANCEIRO("fin"),
    RECURSOS_HUMANOS("rh");

    private final String codigo;

}
