/*
 * Lombok @Data bean holding a cliente's UUID id, tenant, nome and ativo flag.
 */
package br.com.ralronex.console.dto;

import java.util.UUID;

import lombok.Data;

@Data
public class ClienteDTO {

    private UUID id;
    private String tenant;
    private String nome;
    private Boolean ativo;

}
