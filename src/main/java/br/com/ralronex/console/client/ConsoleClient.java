/*
 * Declares the lookups the application makes against the console service for clientes, per-module
 * configurations (ModuloConfigDTO), users and user roles. Each lookup is addressed by UUID, by
 * tenant string or by Modulo. The two user listings take page and size from the caller and return
 * a Page or a Slice.
 */
package br.com.ralronex.console.client;

import br.com.ralronex.console.dto.ClienteDTO;
import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.console.dto.ModuloConfigDTO;
import br.com.ralronex.console.dto.RolesUsuarioDTO;
import br.com.ralronex.console.dto.UsuarioDTO;
import br.com.ralronex.console.utils.Page;
import br.com.ralronex.console.utils.Slice;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface ConsoleClient {

    ClienteDTO findClienteById(UUID idCliente);

    ClienteDTO findClienteByTenant(String tenant);

    List<ModuloConfigDTO> findModulosByCliente(UUID idCliente);

    /**
     * Unlike its siblings this lookup returns an Optional, and ConsoleClientImpl turns a 404 or
     * 400 reply into Optional.empty() instead of throwing.
     */
    Optional<ModuloConfigDTO> findModuloConfigByTenantAndModulo(final String tenant, final Modulo modulo);

    ModuloConfigDTO findModuloConfigByTenantModuloAndUser(String clienteTenant, Modulo modulo, String idUser);

    List<ModuloConfigDTO> findAllModuloConfigByModuloAndClienteAtivo(Modulo modulo);

    RolesUsuarioDTO findAllRolesByUsuarioAndEntidadeAndModulo(UUID idUsuario, UUID idEntidade, Modulo modulo);

    UsuarioDTO findUsuarioById(UUID idUsuario);

    Page<UsuarioDTO> findAllUsuarios(String search, Long page, Long size, Boolean showDisable);

    Slice<UsuarioDTO> findByGroupAndEntidadeAndRole(String search, UUID entidadeId, String role, Modulo modulo, Long page, Long size);

}
