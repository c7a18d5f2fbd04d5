/*
 * Lombok @Data bean wrapping a list of role name strings.
 */
package br.com.ralronex.console.dto;

import java.util.List;

import lombok.Data;

@Data
public class RolesUsuarioDTO {

    private List<String> roles;

}
