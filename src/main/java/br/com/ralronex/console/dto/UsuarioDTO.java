/*
 * Lombok @Data bean with a user's UUID id, username, nome, email and enabled flag.
 */
package br.com.ralronex.console.dto;

import java.util.UUID;

import lombok.Data;

@Data
public class UsuarioDTO {

    private UUID id;
    private String username;
    private String nome;
    private String email;
    private Boolean enabled;

}
