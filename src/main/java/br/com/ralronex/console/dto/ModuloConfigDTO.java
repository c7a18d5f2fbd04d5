/*
 * Lombok @Data bean tying a cliente id and a Modulo to a string-to-string configuracoes map.
 */
package br.com.ralronex.console.dto;

import java.util.Map;
import java.util.UUID;

import lombok.Data;

@Data
public class ModuloConfigDTO {

    private UUID idCliente;
    private Modulo modulo;
    private Map<String, String> configuracoes;

}
